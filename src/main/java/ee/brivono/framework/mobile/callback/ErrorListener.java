/*
 * Callback interface that receives an exception reported by other code.
 */
package ee.brivono.framework.mobile.callback;

public interface ErrorListener {
	void onError(Exception error);
}
