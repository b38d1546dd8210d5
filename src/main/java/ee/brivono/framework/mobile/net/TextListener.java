/*
 * Callback that receives a single String through onText.
 */
package ee.brivono.framework.mobile.net;

public interface TextListener {

    void onText( String text);
}
