// Stand-in for the obfuscated Codename One UI layer: Layout, places a container's children.
package com.codename1.l.d;

import com.codename1.l.c.a_2;
import com.codename1.l.j;
import com.codename1.l.k;

public abstract class f {
    public f() {
    }

    public abstract void a(k parent);

    public abstract a_2 b(k parent);

    // addLayoutComponent: layouts without constraints ignore it.
    public void a(Object constraint, j cmp, k parent) {
    }

    // isOverlapSupported
    public boolean g() {
        return false;
    }

    // isConstraintTracking
    public boolean h() {
        return false;
    }

    static int margin(j cmp, int side) {
        return cmp.aL().j(side);
    }

    static int padding(j cmp, int side) {
        return cmp.aL().i(side);
    }

    /** Places cmp in the box (x, y, w, h) less its margins. */
    static void place(j cmp, int x, int y, int w, int h) {
        int left = margin(cmp, 1);
        int top = margin(cmp, 0);
        cmp.g(x + left);
        cmp.h(y + top);
        cmp.k(Math.max(0, w - left - margin(cmp, 3)));
        cmp.l(Math.max(0, h - top - margin(cmp, 2)));
    }

    /** Preferred width of cmp with its margins. */
    static int outerW(j cmp) {
        return cmp.ac() + margin(cmp, 1) + margin(cmp, 3);
    }

    /** Preferred height of cmp with its margins. */
    static int outerH(j cmp) {
        return cmp.ad() + margin(cmp, 0) + margin(cmp, 2);
    }

    /** Adds the container's padding to a content size. */
    static a_2 padded(k parent, int w, int h) {
        return new a_2(w + padding(parent, 1) + padding(parent, 3), h + padding(parent, 0) + padding(parent, 2));
    }
}
