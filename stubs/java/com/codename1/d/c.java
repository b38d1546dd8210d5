// Stand-in for the obfuscated Codename One UI layer: MultiButton, a container led by a button with text and icon.
package com.codename1.d;

import com.codename1.l.d_2;

public class c extends com.codename1.l.k {
    private final d_2 button = new d_2();

    public c() {
        super(new com.codename1.l.d.a_2());
        a_("MultiButton");
        button.a_("MultiLine1");
        b((Object) "Center", (com.codename1.l.j) button);
        o(button);
    }

    public c(String text) {
        this();
        c(text);
    }

    public void a(com.codename1.l.t icon) {
        button.e(icon);
    }

    // setUIIDLine1: the UIID of the text.
    public void a(String uiid) {
        button.a_(uiid);
    }

    public void c(String text) {
        button.b(text);
    }
}
