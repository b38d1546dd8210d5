/*
 * Callback that receives a table of parameters to act on.
 */
package ee.brivono.framework.params;

import java.util.Hashtable;

public interface ParamsHandler {
    public void handle(Hashtable params);
}
