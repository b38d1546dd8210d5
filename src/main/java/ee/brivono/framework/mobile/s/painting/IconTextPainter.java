/*
 * Painter that draws a background through drawTransformed, then an icon label created from
 * iconName, then the text centered over the full width. Its reported height is a measured value,
 * which the second constructor builds from iconSize plus two character widths of label.
 */
package ee.brivono.framework.mobile.s.painting;

import com.codename1.l.t;

import ee.brivono.framework.mobile.menu.GraphicsBridge;

public class IconTextPainter implements Painter {
    private int width;
    private Object icon;
    private int iconSize;
    private Object background;
    protected Object label;
    private Object buffer;

    public IconTextPainter(Object background, Object label, int iconSize, int width, Object buffer) {
        this.background = background;
        this.label = label;
        this.iconSize = iconSize;
        this.width = width;
        this.buffer = buffer;
    }

    public IconTextPainter(Object background, Object label, int iconSize, GraphicsBridge g, Object buffer) {
        this(background, label, iconSize, measureWidth(iconSize, g, label), buffer);
    }

    @Override
    public int getHeight() {
        // Returns the width field, which the second constructor computed with measureWidth; this
        // painter uses it as its height.
        return width;
    }

    private static int measureWidth(int iconSize, GraphicsBridge g, Object label) {
        return iconSize + g.getCharWidth(label, 2) + g.getCharWidth(label, 0);
    }

    @Override
    public void paint(GraphicsBridge g, Object img, t clip, int x, int y, int width, int height, int fontColor, String text, Object font, String iconName, t iconClip, Object iconTint, int unused) {
        g.drawTransformed(img, background, 0, 0, width, height, g.getBaseline(buffer));
        // The icon area is the passed width less the label character widths at indexes 1 and 3.
        int remWidth = width - g.getCharWidth(label, 1) - g.getCharWidth(label, 3);
        y += (height - iconSize) / 2;
        // The label is created once, from the first iconName seen; iconName values passed to later
        // calls are ignored.
        if (icon == null) {
            icon = g.createLabel(iconName);
        }

        height = iconSize;
        g.paintWith(img, icon, iconTint, x + g.getCharWidth(label, 1), y, remWidth, height);
        y += (height - g.getFontHeight(font)) / 2;
        g.drawText(img, fontColor, font, text, x + (width - g.getStringWidth(font, text)) / 2, y);
    }
}
