/*
 * Holds a Vector of items together with an untyped payload, readable through getters.
 */
package ee.brivono.framework.mobile.net;

import java.util.Vector;

public class ListResult {

    private Vector items;
    private Object payload;

    public Vector getItems() {
        return items;
    }

    public Object getPayload() {
        return payload;
    }
}
