/*
 * Callback that receives a single boolean saying whether something changed.
 */
package ee.brivono.framework.mobile.net;

public interface BoolListener {

    void onChanged( boolean changed);
}
