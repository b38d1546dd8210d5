// Stand-in for the obfuscated Codename One UI layer: RadioButton; selecting one clears the others of its group.
package com.codename1.l;

public class ac extends d_2 {
    private String group;

    public ac() {
    }

    public ac(String text) {
        super(text);
    }

    String defaultUiid() {
        return "RadioButton";
    }

    // setGroup: radio buttons with the same group name under one root select one at a time.
    public void d(String group) {
        this.group = group;
    }

    public void E(boolean selected) {
        setSelectedState(selected);
        if (selected) {
            clearGroup();
        }
    }

    void released() {
        E(true);
    }

    private void clearGroup() {
        if (group == null) {
            return;
        }
        j root = this;
        while (root.af() != null) {
            root = root.af();
        }
        clear(root);
    }

    private void clear(j c) {
        if (c != this && c instanceof ac && group.equals(((ac) c).group)) {
            ((ac) c).setSelectedState(false);
        }
        if (c instanceof k) {
            k container = (k) c;
            for (int i = 0; i < container.by(); i++) {
                clear(container.b(i));
            }
        }
    }
}
