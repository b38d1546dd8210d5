// Stand-in for the obfuscated Codename One UI layer: Style, the look of a component (sides: 0 top, 1 left, 2 bottom, 3 right).
package com.codename1.l.f;

import com.codename1.l.p;
import com.codename1.l.t;
import com.codename1.l.z;

public class e {
    int fgColor;
    int bgColor = 0xffffff;
    int transparency;
    int alignment;
    int textDecoration;
    p font = p.a(0, 0, 0);
    t bgImage;
    z bgPainter;
    a_2 border = a_2.e();
    final int[] padding = new int[4];
    final int[] margin = new int[4];
    final byte[] paddingUnit = new byte[4];

    public e() {
    }

    private static int side(boolean rtl, int side) {
        return rtl && (side == 1 || side == 3) ? 4 - side : side;
    }

    public void a(a_2 border) {
        this.border = border;
    }

    public a_2 F() {
        return border;
    }

    public void a(p font) {
        this.font = font;
    }

    public p l() {
        return font;
    }

    /** setBgImage */
    public void a(t image) {
        bgImage = image;
    }

    public t d() {
        return bgImage;
    }

    /** setBgPainter */
    public void a(z painter) {
        bgPainter = painter;
    }

    /** setBgColor */
    public void a(int color) {
        bgColor = color;
    }

    public int c() {
        return bgColor;
    }

    public int k() {
        return fgColor;
    }

    /** setBgTransparency */
    public void h(int transparency) {
        this.transparency = transparency;
    }

    public void b(int align) {
        alignment = align;
    }

    public int m() {
        return alignment;
    }

    public int n() {
        return textDecoration;
    }

    /** setMargin(side, px) */
    public void a(int side, int px) {
        margin[side] = px;
    }

    /** setMargin(top, bottom, left, right) */
    public void a(int top, int bottom, int left, int right) {
        margin[0] = top;
        margin[2] = bottom;
        margin[1] = left;
        margin[3] = right;
    }

    /** setPadding(side, px) */
    public void b(int side, int px) {
        padding[side] = px;
    }

    /** setPadding(top, bottom, left, right) */
    public void b(int top, int bottom, int left, int right) {
        padding[0] = top;
        padding[2] = bottom;
        padding[1] = left;
        padding[3] = right;
    }

    /** getPadding(rtl, side): left and right swap when rtl. */
    public int b(boolean rtl, int side) {
        return padding[side(rtl, side)];
    }

    /** getMargin(rtl, side) */
    public int c(boolean rtl, int side) {
        return margin[side(rtl, side)];
    }

    // Uncertain role (read with the unit bytes of H()): decided as the padding value in its own unit (all pixels here).
    public int d(boolean rtl, int side) {
        return padding[side(rtl, side)];
    }

    /** The padding units, one byte a side (0 = pixels). */
    public byte[] H() {
        return paddingUnit;
    }

    public int i(int side) {
        return padding[side];
    }

    public int j(int side) {
        return margin[side];
    }
}
