/*
 * Pairs a drawable icon with a pixel size and turns that size into relative layout parameters.
 */
package ee.brivono.framework.mobile.android.render;

import android.graphics.drawable.Drawable;
import android.widget.RelativeLayout;

public class IconHolder {
    private Drawable icon;
    private int size;
    public IconHolder(Drawable icon, int size) {
        this.icon = icon;
        this.size = size;
    }
    public RelativeLayout.LayoutParams createLayoutParams() {
        // A size of zero or less means no fixed size, so the icon wraps its content.
        if (size > 0) {
            return new RelativeLayout.LayoutParams(size, size);
        }
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    }
}
