/*
 * Menu renderer that paints a solid background band, then hands drawing of the item's title and
 * icon to CommandBar.drawItem; attach keeps no state.
 */
package ee.brivono.framework.mobile.s.tabbar;

import ee.brivono.framework.mobile.menu.CommandBar;
import ee.brivono.framework.mobile.menu.GraphicsBridge;
import ee.brivono.framework.mobile.menu.MenuRenderer;

public class BorderedRenderer extends MenuRenderer {
    @Override
    public void attach(Object targetComponent, Object data) {
    }

    @Override
    public void render(GraphicsBridge g, Object nativeGraphics, int x, int y, int width, int height, String title, int icon, Object iconImage, Object font, int focusColor, int defaultColor, int textDecoration, int textColor, int pressedIcon, boolean selected, boolean alternate, boolean oppositePressed, String hungaryCount) {
        // The band starts one pixel above y and ends at the same bottom edge, so it also covers
        // the row just above the item.
        g.fillRect(nativeGraphics, 3355443, x, y - 1, width, height + 1);
        CommandBar.drawItem(g, nativeGraphics, x, y, width, height, title, icon,
                iconImage, font, focusColor, defaultColor, textDecoration);
    }
}
