// Stand-in for the obfuscated Codename One UI layer: ComboBox, a list that shows its selected item.
package com.codename1.l;

public class h_2<T> extends w<T> {
    private String hint;
    private v selectionLabel;

    public h_2() {
        super(new com.codename1.l.e.d());
    }

    public h_2(com.codename1.l.e.g model) {
        super(model);
    }

    String defaultUiid() {
        return "ComboBox";
    }

    // Role uncertain: sets the hint shown while nothing is selected.
    public void b(String hint) {
        this.hint = hint;
    }

    // Role uncertain: the hint given to b(String).
    public String bo() {
        return hint;
    }

    // The text shown: the selected item, or the hint when nothing is selected.
    public String bz() {
        Object item = H();
        return item != null ? item.toString() : hint;
    }

    // The label part showing the selection.
    public v aj() {
        if (selectionLabel == null) {
            selectionLabel = new v();
            selectionLabel.a_("ComboBoxItem");
        }
        selectionLabel.b(bz());
        return selectionLabel;
    }

    protected com.codename1.l.c.a_2 d() {
        j cell = H() == null ? null : cell(G());
        if (cell != null) {
            return cell.Y();
        }
        return aj().Y();
    }
}
