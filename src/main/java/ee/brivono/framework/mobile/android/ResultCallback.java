/*
 * Callback interface that receives one result of type r.
 */
package ee.brivono.framework.mobile.android;

public interface ResultCallback {
    public void onResult(com.codename1.l.r result);
}
