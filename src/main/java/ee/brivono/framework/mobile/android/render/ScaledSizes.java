/*
 * Keeps one process-wide font provider and scales sizes for an activity through it.
 */
package ee.brivono.framework.mobile.android.render;

import android.app.Activity;

import ee.brivono.framework.mobile.android.AndroidHelper;

public class ScaledSizes {
    private static FontProvider ourFontProvider;
    public static void setProvider(FontProvider fontProvider) {
        ourFontProvider = fontProvider;
    }
    public static FontProvider getProvider() {
        return ourFontProvider;
    }
    public static float getScaledSize(Activity activity, int size, boolean big, FontProvider fontProvider) {
        if (fontProvider != null) {
            size = fontProvider.scaleValue(size);
        }
        // A provider scales twice: scaleValue before the pixel conversion, getScale on its result;
        // with no provider the factor is 1.
        return (float) (AndroidHelper.getScaledSizePx(activity, size, big) * (fontProvider != null ? fontProvider.getScale() : 1));
    }
    
}
