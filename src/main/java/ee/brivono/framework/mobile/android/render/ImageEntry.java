/*
 * Pairs a bitmap, loaded through AndroidHelper from a SerialPair2 payload and its ItemRecord, with
 * the pair's count, kept as its order.
 */
package ee.brivono.framework.mobile.android.render;

import android.app.Activity;
import android.graphics.Bitmap;

import ee.brivono.framework.mobile.SerialPair2;
import ee.brivono.framework.mobile.android.AndroidHelper;
import ee.brivono.framework.mobile.data.ItemRecord;

import java.io.IOException;

public class ImageEntry {

    private Bitmap bitmap;
    private int order;

    public ImageEntry(Activity activity, SerialPair2 pair, ItemRecord spec) throws IOException {
        // A load failure propagates as IOException, so no half-built entry is returned.
        bitmap = AndroidHelper.loadConfiguredBitmap(activity, pair.getPayload(), spec);
        order = pair.getCount();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getOrder() {
        return order;
    }
}
