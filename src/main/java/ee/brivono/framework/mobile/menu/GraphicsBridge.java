/*
 * Abstract drawing and measuring interface that passes graphics contexts, fonts, icons, rects and
 * painters as Object, which lets CommandBar.drawItem and CommandMenu.paintItem draw without naming
 * platform types; DefaultGraphicsBridge implements it with casts.
 */
package ee.brivono.framework.mobile.menu;

/**
 * Drawing operations on platform objects passed as Object
 */
public abstract class GraphicsBridge {

    public abstract int getHeight(Object component);

    public abstract int getCharWidth(Object font, int ch);

    public abstract int getStringWidth(Object font, String string);

    public abstract Object createLabel(String string);

    public abstract void translate(Object graphics, int x, int y);

    public abstract void fillRect(Object graphics, int color, int x, int y, int width, int height);

    public abstract void drawText(Object graphics, int color, Object font, String text, int x, int y);

    public abstract void drawImage(Object graphics, Object icon, int x, int y);

    public abstract void drawImageScaled(Object graphics, Object icon, int w, int h, int width, int padding);

    public abstract void drawTransformed(Object graphics, Object icon, int x, int y, int w, int h, int rotate);

    /**
     * Implementations may change the rect passed in; DefaultGraphicsBridge sets it from x, y,
     * width and height before painting.
     */
    public abstract void paintWith(Object g, Object rect, Object backgroundPainter0, int x, int y, int width, int height);

    public abstract int getWidth(Object component);

    public abstract int getFontHeight(Object normalLabelFont);

    public abstract int getBaseline(Object normalLabelFont);
}
