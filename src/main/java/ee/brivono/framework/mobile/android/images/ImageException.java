/*
 * Checked exception built from either a cause or a message.
 */
package ee.brivono.framework.mobile.android.images;

public class ImageException extends Exception {

	public ImageException(Exception e) {
		super(e);
	}
	
	public ImageException(String message) {
		super(message);
	}
}
