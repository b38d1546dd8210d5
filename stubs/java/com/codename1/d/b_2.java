// Stand-in for the obfuscated Codename One UI layer: OnOffSwitch, a container around a check box that holds the value.
package com.codename1.d;

import com.codename1.l.g_2;

public class b_2 extends com.codename1.l.k {
    private final g_2 box = new g_2("");

    public b_2() {
        a_("OnOffSwitch");
        box.a_("OnOffSwitch");
        p(box);
        o(box);
    }

    public boolean a_() {
        return box.G();
    }

    public void a_(boolean value) {
        box.d(value);
    }
}
