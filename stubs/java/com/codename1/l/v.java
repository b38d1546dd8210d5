// Stand-in for the obfuscated Codename One UI layer: Label, text and an icon.
package com.codename1.l;

public class v extends j {
    private static boolean tickerByDefault = true;
    private String text = "";
    private t icon;
    int gap = 2;
    private int textPosition = 3;
    private int verticalAlignment = 4;
    private boolean ticker = tickerByDefault;

    public v() {
    }

    public v(t icon) {
        this.icon = icon;
    }

    public v(String text) {
        this.text = com.codename1.l.f.g.a().c(text, text);
    }

    String defaultUiid() {
        return "Label";
    }

    // Role uncertain: a flag that callers use to show and hide a label or button (Button pairs it
    // with S()), so it is visibility.
    public void b(boolean shown) {
        p(shown);
    }

    /** setText: as the real Label, a key of the bundle's texts shows as its text. */
    public void b(String text) {
        this.text = com.codename1.l.f.g.a().c(text, text);
        g(true);
    }

    public String bw() {
        return text;
    }

    public void e(t icon) {
        this.icon = icon;
        g(true);
    }

    public t bx() {
        return icon;
    }

    public void s(int gap) {
        this.gap = gap;
        g(true);
    }

    public void t(int textPosition) {
        this.textPosition = textPosition;
        g(true);
    }

    public void u(int verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    // setTickerEnabled: a ticker only scrolls long text when painted, so it is kept as a flag.
    public void A(boolean ticker) {
        this.ticker = ticker;
    }

    // Role uncertain: the default of A(boolean) for labels created later.
    public static void B(boolean ticker) {
        tickerByDefault = ticker;
    }

    // Restarts the icon's animation; nothing animates, as nothing is drawn.
    public void c() {
    }

    /** The icon this label shows now (buttons pick one by state). */
    t shownIcon() {
        return icon;
    }

    protected com.codename1.l.c.a_2 d() {
        com.codename1.l.f.e style = aL();
        p font = style.l();
        String s = text == null ? "" : text;
        int textW = font == null || s.length() == 0 ? 0 : font.a(s);
        int textH = font == null ? 0 : font.a();
        t img = shownIcon();
        int iconW = img == null ? 0 : img.j();
        int iconH = img == null ? 0 : img.k();
        int g = img != null && textW > 0 ? gap : 0;
        int w;
        int h;
        if (textPosition == 0 || textPosition == 2) {
            w = Math.max(textW, iconW);
            h = textH + iconH + g;
        } else {
            w = textW + iconW + g;
            h = Math.max(textH, iconH);
        }
        return new com.codename1.l.c.a_2(w + style.i(1) + style.i(3), h + style.i(0) + style.i(2));
    }
}
