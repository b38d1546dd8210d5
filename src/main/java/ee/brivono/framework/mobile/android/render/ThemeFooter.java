/*
 * A menu entry holding the four edge bitmaps of a themed footer, built from the MenuState details
 * of an ItemRecord.
 */
package ee.brivono.framework.mobile.android.render;

import android.app.Activity;
import android.graphics.Bitmap;

import ee.brivono.framework.mobile.android.AndroidHelper;
import ee.brivono.framework.mobile.data.ItemRecord;
import ee.brivono.framework.mobile.menu.MenuEntry;
import ee.brivono.framework.mobile.menu.MenuState;

import java.io.IOException;

public class ThemeFooter extends MenuEntry {

    private Bitmap top;
    private Bitmap left;
    private Bitmap right;
    private Bitmap bottom;

    /**
     * Returns null when the spec has no details. Otherwise it loads the first to fourth bitmaps as
     * top, left, right and bottom, and passes info, item width and item height as MenuEntry's
     * title, rows and level. A failed load throws IOException.
     */
    public static ThemeFooter createFooter(Activity activity, ItemRecord spec) throws IOException {
        MenuState footer = spec.getDetails();
        if (footer == null) {
            return null;
        }
        return new ThemeFooter(AndroidHelper.loadConfiguredBitmap(activity, footer.getFirst(), spec),
                AndroidHelper.loadConfiguredBitmap(activity, footer.getSecond(), spec),
                AndroidHelper.loadConfiguredBitmap(activity, footer.getThird(), spec),
                AndroidHelper.loadConfiguredBitmap(activity, footer.getFourth(), spec),
                footer.getInfo(), footer.getItemWidth(), footer.getItemHeight());
    }

    public ThemeFooter(Bitmap top, Bitmap left, Bitmap right, Bitmap bottom, String title, int rows, int level) {
        super(title, rows, level);
        this.top = top;
        this.left = left;
        this.right = right;
        this.bottom = bottom;
    }

    public Bitmap getTop() {
        return top;
    }

    public Bitmap getLeft() {
        return left;
    }

    public Bitmap getRight() {
        return right;
    }

    public Bitmap getBottom() {
        return bottom;
    }

    @Override
    public int getHeight() {
        // Height comes from the top bitmap, or is 0 without one.
        return top != null ? top.getHeight() : 0;
    }
}
