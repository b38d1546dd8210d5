/*
 * Painter that fills the target rectangle with one background color and draws a single string
 * centered inside it.
 */
package ee.brivono.framework.mobile.s.painting;

import com.codename1.l.t;

import ee.brivono.framework.mobile.menu.GraphicsBridge;

public class CenteredPainter implements Painter {
    private int height;

    public CenteredPainter(int height) {
        this.height = height;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void paint(GraphicsBridge g, Object img, t clip, int x, int y, int width, int height, int fontColor, String icon, Object font, String iconName, t iconClip, Object iconTint, int background) {
        g.fillRect(img, background, x, y, width, height);
        // Vertical centering uses the height field from the constructor, not the height parameter;
        // e.g. field 40 and font height 16 give y + 12.
        g.drawText(img, fontColor, font, icon,
                x + (width - g.getStringWidth(font, icon)) / 2,
                y + (this.height - g.getFontHeight(font)) / 2);
    }
}
