/*
 * Callback pair: onMessage receives a text message and onError receives a Throwable.
 */
package ee.brivono.framework.mobile.android;

interface MessageCallback {
    void onMessage(String message);
    void onError(Throwable e);
}
