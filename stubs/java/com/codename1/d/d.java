// Stand-in for the obfuscated Codename One UI layer: SpanLabel, a container holding multi-line read-only text.
package com.codename1.d;

import com.codename1.l.ai;

public class d extends com.codename1.l.k {
    private final ai text = new ai();

    public d() {
        super(new com.codename1.l.d.a_2());
        a_("Container");
        text.a_("Label");
        text.c(false);
        text.e(false);
        b((Object) "Center", (com.codename1.l.j) text);
    }

    public d(String text) {
        this();
        c(text);
    }

    public void a(String uiid) {
        this.text.a_(uiid);
    }

    public void c(String text) {
        this.text.b(text);
    }
}
