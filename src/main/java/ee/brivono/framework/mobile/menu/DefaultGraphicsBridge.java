/*
 * Implements every GraphicsBridge call by casting the Object arguments to com.codename1.l types
 * and forwarding to their methods; a single instance is created lazily and handed out by
 * getInstance.
 */
package ee.brivono.framework.mobile.menu;

import com.codename1.l.f.e;

/**
 * GraphicsBridge backed by Codename One graphics objects
 */
public class DefaultGraphicsBridge extends GraphicsBridge {

    private static DefaultGraphicsBridge instance;

    private DefaultGraphicsBridge() {
    }

    /**
     * The instance is created on the first call and reused by every later call.
     */
    public static DefaultGraphicsBridge getInstance() {
        if (instance == null) {
            instance = new DefaultGraphicsBridge();
        }
        return instance;
    }

    @Override
    public void translate(Object g, int x, int y) {
        toGraphics(g).a(x, y);
    }

    @Override
    public Object createLabel(String string) {
        com.codename1.l.d_2 label = new com.codename1.l.d_2();
        label.a_(string);
        return label;
    }

    @Override
    public void paintWith(Object g, Object rect, Object painter, int x, int y, int width, int height) {
        // The passed rect is updated in place from width, height, x and y before painter.a uses
        // it, so the caller's object keeps these values.
        com.codename1.l.j rect2 = (com.codename1.l.j) rect;
        rect2.k(width);
        rect2.l(height);
        rect2.g(x);
        rect2.h(y);
        ((com.codename1.l.f.a_2) painter).a(toGraphics(g), rect2);
    }

    @Override
    public int getHeight(Object obj) {
        return ((com.codename1.l.t) obj).k();
    }

    @Override
    public int getWidth(Object obj) {
        return ((com.codename1.l.t) obj).j();
    }

    @Override
    public int getFontHeight(Object obj) {
        return ((com.codename1.l.p) obj).a();
    }

    @Override
    public void drawImage(Object graphics, Object icon, int x, int y) {
        toGraphics(graphics).a(((com.codename1.l.t) icon), x, y);
    }

    @Override
    public void drawImageScaled(Object g, Object icon, int w, int h, int width, int height) {
        toGraphics(g).a((com.codename1.l.t) icon, w, h, width, height);

    }

    @Override
    public void drawTransformed(Object graphics, Object icon, int x, int y, int w, int h, int rotate) {
        com.codename1.l.s g = toGraphics(graphics);
        // The four values read from g are passed back to g.b after drawing, so whatever g.b(x, y,
        // w, h) changed does not outlast this call.
        int oldx = g.f();
        int oldy = g.h();
        int oldw = g.i();
        int oldh = g.j();
        g.b(x, y, w, h);
        g.a(((com.codename1.l.t) icon), x, y, w, rotate);
        g.b(oldx, oldy, oldw, oldh);

    }

    @Override
    public int getCharWidth(Object font, int ch) {
        return ((e) font).j(ch);
    }

    @Override
    public int getStringWidth(Object font, String string) {
        return ((com.codename1.l.p) font).a(string);
    }

    @Override
    public void drawText(Object graphics, int color, Object font, String text, int x, int y) {
        com.codename1.l.s g = toGraphics(graphics);
        // The colour and font set here stay on g after the call; fillRect leaves its colour set in
        // the same way.
        g.a(color);
        g.a((com.codename1.l.p) font);
        g.a(text, x, y);
    }

    @Override
    public void fillRect(Object graphics, int color, int x, int y, int width, int height) {
        com.codename1.l.s g = toGraphics(graphics);
        g.a(color);
        g.d(x, y, width, height);

    }

    private com.codename1.l.s toGraphics(Object g) {
        // An argument of any other type makes the cast throw ClassCastException.
        com.codename1.l.s g2 = (com.codename1.l.s) g;
        return g2;
    }

    @Override
    public int getBaseline(Object font) {
        // Fonts passed here must be com.codename1.l.n, whereas getFontHeight and getStringWidth
        // cast to com.codename1.l.p and getCharWidth casts to e.
        return ((com.codename1.l.n) font).B();
    }
}
