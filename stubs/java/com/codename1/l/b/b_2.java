// Stand-in for the obfuscated Codename One UI layer: ActionListener.
package com.codename1.l.b;

public interface b_2 {
    void a(a_2 evt);
}
