// Stand-in for the obfuscated Codename One UI layer: Component, the root of the component tree.
package com.codename1.l;

import com.codename1.l.c.a_2;
import com.codename1.l.f.e;
import java.util.HashMap;

public class j {
    k parent;
    private String name;
    private String uiid;
    private final HashMap<String, Object> clientProperties = new HashMap<String, Object>();
    private boolean visible = true;
    private boolean enabled = true;
    private boolean focusable = true;
    private int x;
    private int y;
    private int width;
    private int height;
    private a_2 preferredSize;
    private a_2 calculatedSize;
    private e unselectedStyle;
    private e selectedStyle;
    private e pressedStyle;
    private e disabledStyle;
    private e allStyles;

    public j() {
        uiid = defaultUiid();
    }

    /** The UIID a new component of this class gets (its Codename One class name). */
    String defaultUiid() {
        return "Component";
    }

    /** Presses this component as a user would (pointer pressed and released). */
    void press() {
    }

    // ---- tree

    public k af() {
        return parent;
    }

    /** The form this component is on, or null. */
    r form() {
        j c = this;
        while (c != null && !(c instanceof r)) {
            c = c.parent;
        }
        return (r) c;
    }

    public String bf() {
        return name;
    }

    public void h(String name) {
        this.name = name;
    }

    public String ae() {
        return uiid;
    }

    public void a_(String uiid) {
        this.uiid = uiid;
        unselectedStyle = null;
        selectedStyle = null;
        pressedStyle = null;
        disabledStyle = null;
        calculatedSize = null;
    }

    public void b(String key, Object value) {
        if (value == null) {
            clientProperties.remove(key);
        } else {
            clientProperties.put(key, value);
        }
    }

    public Object e(String key) {
        return clientProperties.get(key);
    }

    // ---- state

    public boolean aY() {
        return visible;
    }

    public void p(boolean visible) {
        this.visible = visible;
    }

    public boolean be() {
        return enabled;
    }

    // setEnabled: callers disable combos while loading and enable a button once a choice is made.
    public void s(boolean enabled) {
        this.enabled = enabled;
    }

    // setFocusable: callers pass false for read-only text areas and invisible placeholders.
    public void e(boolean focusable) {
        this.focusable = focusable;
    }

    boolean isFocusable() {
        return focusable;
    }

    public void aQ() {
        r f = form();
        if (f != null) {
            f.focused = this;
        }
    }

    public boolean aB() {
        r f = form();
        return f != null && f.focused == this;
    }

    public boolean bg() {
        return false;
    }

    // ---- styles

    private static e themeStyle(String uiid, boolean selected) {
        com.codename1.l.f.g manager = com.codename1.l.f.g.a();
        e style = manager == null ? null : selected ? manager.b(uiid) : manager.a(uiid);
        return style != null ? style : new e();
    }

    public e aN() {
        if (unselectedStyle == null) {
            unselectedStyle = themeStyle(uiid, false);
        }
        return unselectedStyle;
    }

    public e aO() {
        if (selectedStyle == null) {
            selectedStyle = themeStyle(uiid, true);
        }
        return selectedStyle;
    }

    public e aM() {
        if (pressedStyle == null) {
            pressedStyle = themeStyle(uiid, true);
        }
        return pressedStyle;
    }

    public e aP() {
        if (disabledStyle == null) {
            disabledStyle = themeStyle(uiid, false);
        }
        return disabledStyle;
    }

    public e aL() {
        if (!enabled) {
            return aP();
        }
        return aB() ? aO() : aN();
    }

    // getAllStyles: a style whose setters reach all four styles; its getters read the unselected one.
    public e O() {
        if (allStyles == null) {
            allStyles = new AllStyles();
        }
        return allStyles;
    }

    private class AllStyles extends e {
        private e[] all() {
            return new e[] {aN(), aO(), aM(), aP()};
        }

        public void a(com.codename1.l.f.a_2 border) { for (e s : all()) s.a(border); }
        public void a(p font) { for (e s : all()) s.a(font); calculatedSize = null; }
        public void a(t image) { for (e s : all()) s.a(image); }
        public void a(z painter) { for (e s : all()) s.a(painter); }
        public void a(int color) { for (e s : all()) s.a(color); }
        public void a(int side, int px) { for (e s : all()) s.a(side, px); }
        public void a(int top, int bottom, int left, int right) { for (e s : all()) s.a(top, bottom, left, right); }
        public void b(int align) { for (e s : all()) s.b(align); }
        public void b(int side, int px) { for (e s : all()) s.b(side, px); calculatedSize = null; }
        public void b(int top, int bottom, int left, int right) { for (e s : all()) s.b(top, bottom, left, right); calculatedSize = null; }
        public void h(int transparency) { for (e s : all()) s.h(transparency); }
        public int b(boolean rtl, int side) { return aN().b(rtl, side); }
        public int c() { return aN().c(); }
        public int c(boolean rtl, int side) { return aN().c(rtl, side); }
        public t d() { return aN().d(); }
        public int d(boolean rtl, int side) { return aN().d(rtl, side); }
        public com.codename1.l.f.a_2 F() { return aN().F(); }
        public byte[] H() { return aN().H(); }
        public int i(int side) { return aN().i(side); }
        public int j(int side) { return aN().j(side); }
        public int k() { return aN().k(); }
        public p l() { return aN().l(); }
        public int m() { return aN().m(); }
        public int n() { return aN().n(); }
    }

    // ---- size and position

    protected a_2 d() {
        e style = aL();
        return new a_2(style.i(1) + style.i(3), style.i(0) + style.i(2));
    }

    public a_2 Y() {
        if (preferredSize != null) {
            return preferredSize;
        }
        if (calculatedSize == null) {
            calculatedSize = d();
        }
        return calculatedSize;
    }

    public void a(a_2 size) {
        preferredSize = size;
    }

    public int ac() {
        return Y().a();
    }

    public int ad() {
        return Y().b();
    }

    public void i(int width) {
        a(new a_2(width, ad()));
    }

    public void j(int height) {
        a(new a_2(ac(), height));
    }

    public void g(boolean shouldCalc) {
        if (shouldCalc) {
            calculatedSize = null;
        }
    }

    public int Q() {
        return x;
    }

    public int R() {
        return y;
    }

    public int V() {
        return width;
    }

    public int W() {
        return height;
    }

    public void g(int x) {
        this.x = x;
    }

    public void h(int y) {
        this.y = y;
    }

    public void k(int width) {
        this.width = width;
    }

    public void l(int height) {
        this.height = height;
    }

    public void c(a_2 size) {
        width = size.a();
        height = size.b();
    }

    public int am() {
        return parent == null ? x : x + parent.am() - parent.au();
    }

    public int an() {
        return parent == null ? y : y + parent.an() - parent.av();
    }

    public boolean h(int x, int y) {
        int ax = am();
        int ay = an();
        return x >= ax && x < ax + width && y >= ay && y < ay + height;
    }

    public int au() {
        return 0;
    }

    public int av() {
        return 0;
    }

    public a_2 aa() {
        return Y();
    }

    // scrollRectToVisible: nothing scrolls, as nothing is drawn.
    public void a(int x, int y, int width, int height, j cmp) {
    }

    // ---- painting: draws nothing

    public void a(s g) {
    }

    public void b(s g) {
        k(g);
        m(g);
    }

    protected void k(s g) {
    }

    protected void m(s g) {
    }

    protected com.codename1.l.f.a_2 D() {
        return aL().F();
    }

    public void aD() {
    }
}
