// Stand-in for the obfuscated Codename One UI layer: Font, with metrics from a fixed rule (no glyphs are drawn).
package com.codename1.l;

public class p {
    private final String name;
    private final int style;
    private final int size;

    p(String name, int style, int size) {
        this.name = name;
        this.style = style;
        this.size = Math.max(1, size);
    }

    /** createTrueTypeFont(name, file): 16 px until derived. */
    public static p a(String name, String file) {
        return new p(name, 0, 16);
    }

    /** createSystemFont(face, style, size): size 8 small (12 px), 0 medium (16 px), 16 large (20 px); style 1 bold. */
    public static p a(int face, int style, int size) {
        return new p("system", style, size == 8 ? 12 : size == 16 ? 20 : 16);
    }

    /** derive(size in px, weight): weight 1 is bold. */
    public p a(float size, int weight) {
        return new p(name, weight, Math.round(size));
    }

    /** getStyle: 1 bold. */
    public int c() {
        return style;
    }

    /** Height: ascent (the size) plus a quarter for the descent. */
    public int a() {
        return size + size / 4;
    }

    // Uncertain role (a line metric): decided as the ascent, the size in px.
    public int l() {
        return size;
    }

    /** Every character is 0.6 of the size wide, 0.65 when bold. */
    public int a(char ch) {
        return ((style & 1) != 0 ? size * 13 : size * 12) / 20;
    }

    public int a(String str) {
        return str == null ? 0 : a(str, 0, str.length());
    }

    public int a(String str, int offset, int len) {
        return len * a(' ');
    }
}
