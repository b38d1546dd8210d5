// Stand-in for the obfuscated Codename One UI layer: DataChangedListener (type, index).
package com.codename1.l.b;

public interface d {
    void a(int type, int index);
}
