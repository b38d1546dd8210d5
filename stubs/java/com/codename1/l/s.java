// Stand-in for the obfuscated Codename One UI layer: Graphics, which keeps its state and draws nothing.
package com.codename1.l;

public class s {
    private int color;
    private int alpha = 255;
    private p font;
    private int translateX, translateY;
    private int clipX, clipY, clipW, clipH;

    s() {
        this(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    s(int width, int height) {
        clipW = width;
        clipH = height;
    }

    public void a(p font) {
        this.font = font;
    }

    public void a(int rgb) {
        color = rgb & 0xffffff;
    }

    /** translate */
    public void a(int x, int y) {
        translateX += x;
        translateY += y;
    }

    /** clipRect: intersects the clip with the rectangle. */
    public void a(int x, int y, int w, int h) {
        x += translateX;
        y += translateY;
        int x2 = Math.min(clipX + clipW, x + w);
        int y2 = Math.min(clipY + clipH, y + h);
        clipX = Math.max(clipX, x);
        clipY = Math.max(clipY, y);
        clipW = Math.max(0, x2 - clipX);
        clipH = Math.max(0, y2 - clipY);
    }

    /** setClip */
    public void b(int x, int y, int w, int h) {
        clipX = x + translateX;
        clipY = y + translateY;
        clipW = w;
        clipH = h;
    }

    public int f() {
        return clipX - translateX;
    }

    public int h() {
        return clipY - translateY;
    }

    public int i() {
        return clipW;
    }

    public int j() {
        return clipH;
    }

    public int n() {
        return color;
    }

    public void d(int alpha) {
        this.alpha = alpha;
    }

    // Drawing: the stand-in screen has no pixels.
    public void a(t img, int x, int y) { }
    public void a(String str, int x, int y) {
        if (drawn != null) {
            drawn.add(str);
        }
    }

    public void a(String str, int x, int y, int textDecoration) {
        a(str, x, y);
    }

    /** The strings drawn, when set (n.cellText reads a cell that draws its own texts off it). */
    java.util.List<String> drawn;

    public void a(t img, int x, int y, int w, int h) { }
    public void b(t img, int x, int y, int w, int h) { }
    public void c(int x1, int y1, int x2, int y2) { }
    public void c(int x, int y, int w, int h, int startAngle, int arcAngle) { }
    public void d(int x, int y, int w, int h) { }
}
