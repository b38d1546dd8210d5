// Stand-in for the obfuscated Codename One UI layer: a static switch of the Android port.
package com.codename1.impl.android;

// Uncertain role (n.a(false) while an activity is prepared): kept as a flag, nothing here reads it.
public class n {
    private static boolean value;

    private n() {
    }

    public static void a(boolean v) {
        value = v;
    }
}
