// Stand-in for the obfuscated Codename One UI layer: Animation, a thing animated and painted once per frame.
package com.codename1.l.a;

public interface a_2 {
    boolean c();
    void a(com.codename1.l.s g);
}
