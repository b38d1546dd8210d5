// Stand-in for the obfuscated Codename One UI layer: DefaultLookAndFeel, which sizes components from text, icon, font and padding and paints nothing.
package com.codename1.l.f;

import com.codename1.l.ai;
import com.codename1.l.d_2;
import com.codename1.l.j;
import com.codename1.l.s;
import com.codename1.l.t;
import com.codename1.l.v;
import com.codename1.l.w;
import com.codename1.l.c.a_2;

public class b_2 extends c {
    private final g manager;
    private Class menuBarClass;
    private com.codename1.l.a.d transitionIn, transitionOut;
    private t comboImage;
    private final t[] checkBoxImages = new t[4];
    private final t[] radioImages = new t[4];

    public b_2(g manager) {
        this.manager = manager;
    }

    /** refreshTheme */
    public void a(boolean complete) {
    }

    public void a(Class menuBarClass) {
        this.menuBarClass = menuBarClass;
    }

    /** default form transition in */
    public void a(com.codename1.l.a.d transition) {
        transitionIn = transition;
    }

    /** default form transition out */
    public void b(com.codename1.l.a.d transition) {
        transitionOut = transition;
    }

    public void a(t image) {
        comboImage = image;
    }

    /** setCheckBoxImages(checked, unchecked, disabled checked, disabled unchecked) */
    public void a(t checked, t unchecked, t disabledChecked, t disabledUnchecked) {
        checkBoxImages[0] = unchecked;
        checkBoxImages[1] = checked;
        checkBoxImages[2] = disabledUnchecked;
        checkBoxImages[3] = disabledChecked;
    }

    /** check box images: 0/1 enabled unselected/selected, 2/3 disabled */
    public t[] c() {
        return checkBoxImages;
    }

    /** radio button images, same order */
    public t[] b() {
        return radioImages;
    }

    /** getTextFieldString */
    public String a(ai ta) {
        return ta.v();
    }

    private static a_2 size(j c, String text, t icon, int extraWidth, int lines) {
        e st = c.aL();
        int textW = text == null || text.length() == 0 ? 0 : st.l().a(text);
        int textH = lines * st.l().a();
        int w = textW + (icon == null ? 0 : icon.j()) + extraWidth;
        int h = Math.max(textH, icon == null ? 0 : icon.k());
        return new a_2(w + st.i(1) + st.i(3), h + st.i(0) + st.i(2));
    }

    public a_2 a(v label) {
        return size(label, label.bw(), label.bx(), 0, 1);
    }

    public a_2 b(d_2 button) {
        return size(button, button.bw(), button.bx(), 0, 1);
    }

    /** check box and radio button: the text plus a box of the font's height */
    public a_2 c(d_2 button) {
        return size(button, button.bw(), button.bx(), button.aL().l().a(), 1);
    }

    public a_2 b(ai field) {
        return size(field, field.v(), null, 0, 1);
    }

    public a_2 a(ai area, boolean pref) {
        return size(area, area.v(), null, 0, Math.max(1, area.J()));
    }

    public a_2 b(w list) {
        Object item = list.H();
        return size(list, item == null ? "" : String.valueOf(item), comboImage, 0, 1);
    }

    // Uncertain role (an int look-and-feel property consulted while painting): 0, as nothing is painted.
    public int f() {
        return 0;
    }

    // Painting: the stand-in screen has no pixels.
    public void a(s g, ai ta) { }
    public void a(s g, d_2 b) { }
    public void a(s g, v l) { }
    public void a(s g, w list) { }
    public void a(s g, j c, float scrollRatio, float bgRatio) { }
    public void b(s g, ai ta) { }
    public void b(s g, d_2 b) { }
    public void c(s g, ai ta) { }
    public void c(s g, d_2 b) { }
}
