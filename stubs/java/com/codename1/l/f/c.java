// Stand-in for the obfuscated Codename One UI layer: LookAndFeel, the base of the look and feel.
package com.codename1.l.f;

public abstract class c {
    private boolean rtl;
    private boolean focusShown = true;

    // Uncertain role (turned off when the device is not pure touch): decided as the flag that shows focus.
    public void b(boolean value) {
        focusShown = value;
    }

    // Uncertain role (picks text position 1 or 3): decided as isRTL.
    public boolean x() {
        return rtl;
    }
}
