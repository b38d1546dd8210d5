/*
 * Declares how sizes are scaled and how typefaces are loaded for an activity.
 */
package ee.brivono.framework.mobile.android.render;

import android.app.Activity;
import android.graphics.Typeface;

public interface FontProvider {
    double getScale();
    int scaleValue(int size);
    Typeface loadTypeface(Activity activity, String fontName, int bold);
}
