// Stand-in for the obfuscated Codename One UI layer: the native in-place text editor (no native editor runs here).
package com.codename1.impl.android;

public class InPlaceEditView {
    private static boolean enabled;

    private InPlaceEditView() {
    }

    // Uncertain role (b(true) when in-place editing is enabled): kept as the switch.
    public static void b(boolean value) {
        enabled = value;
    }
}
