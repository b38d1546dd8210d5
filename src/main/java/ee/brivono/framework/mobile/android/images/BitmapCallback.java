/*
 * Callback that receives a Bitmap once it is ready.
 */
package ee.brivono.framework.mobile.android.images;

import android.graphics.Bitmap;

interface BitmapCallback {

	void onBitmapReady(Bitmap bitmap);

}
