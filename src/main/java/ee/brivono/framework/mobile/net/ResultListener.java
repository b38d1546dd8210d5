/*
 * Callback that receives a completed ObjectList through onResult.
 */
package ee.brivono.framework.mobile.net;

public interface ResultListener {

    void onResult( ee.brivono.framework.mobile.collections.ObjectList list);
}
