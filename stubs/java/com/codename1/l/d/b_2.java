// Stand-in for the obfuscated Codename One UI layer: BoxLayout (axis 1 = X, 2 = Y).
package com.codename1.l.d;

import com.codename1.l.j;
import com.codename1.l.k;

public class b_2 extends f {
    private final int axis;

    public b_2(int axis) {
        this.axis = axis;
    }

    public void a(k parent) {
        int x = padding(parent, 1);
        int y = padding(parent, 0);
        int innerW = parent.V() - x - padding(parent, 3);
        int innerH = parent.W() - y - padding(parent, 2);
        for (int i = 0; i < parent.by(); i++) {
            j cmp = parent.b(i);
            if (axis == 1) {
                int w = outerW(cmp);
                place(cmp, x, y, w, innerH);
                x += w;
            } else {
                int h = outerH(cmp);
                place(cmp, x, y, innerW, h);
                y += h;
            }
        }
    }

    public com.codename1.l.c.a_2 b(k parent) {
        int w = 0;
        int h = 0;
        for (int i = 0; i < parent.by(); i++) {
            j cmp = parent.b(i);
            if (axis == 1) {
                w += outerW(cmp);
                h = Math.max(h, outerH(cmp));
            } else {
                w = Math.max(w, outerW(cmp));
                h += outerH(cmp);
            }
        }
        return padded(parent, w, h);
    }
}
