// Stand-in for the obfuscated Codename One UI layer: Painter.
package com.codename1.l;

public interface z {
    void a(s g, com.codename1.l.c.d rect);
}
