// Stand-in for the obfuscated Codename One UI layer: Border, which paints nothing.
package com.codename1.l.f;

import com.codename1.l.j;
import com.codename1.l.s;
import com.codename1.l.v;

public class a_2 {
    private static final a_2 EMPTY = new a_2();

    a_2() {
    }

    /** createEmpty */
    public static a_2 e() {
        return EMPTY;
    }

    public void a(s g, j c) {
    }

    public void b(s g, v c) {
    }
}
