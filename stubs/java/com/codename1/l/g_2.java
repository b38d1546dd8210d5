// Stand-in for the obfuscated Codename One UI layer: CheckBox, a button that toggles its selection.
package com.codename1.l;

public class g_2 extends d_2 {
    public g_2(String text) {
        super(text);
        c(true);
    }

    String defaultUiid() {
        return "CheckBox";
    }

    public void d(boolean selected) {
        setSelectedState(selected);
    }
}
