/*
 * Checked exception that only wraps a cause exception.
 */
package ee.brivono.framework.mobile.android.images;

public class ImageWrappedException extends Exception {

	public ImageWrappedException(Exception e) {
		super(e);
	}
	
}
