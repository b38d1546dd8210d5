// Stand-in for the obfuscated Codename One UI layer: TextArea, editable multi-line text with a hint.
package com.codename1.l;

public class ai extends j {
    private String text = "";
    private int rows = 1;
    private int rowsGap;
    boolean editable = true;
    private v hintLabel;
    private j nextFocus;

    public ai() {
    }

    public ai(String text) {
        this.text = text == null ? "" : text;
    }

    String defaultUiid() {
        return "TextArea";
    }

    public void b(String text) {
        String old = this.text;
        this.text = text == null ? "" : text;
        g(true);
        if (!old.equals(this.text)) {
            textChanged();
        }
    }

    public String v() {
        return text;
    }

    /** Runs after the text changed (text fields tell their data-changed listeners). */
    void textChanged() {
    }

    /** Types text in as a user would: the text changes, then editing ends. */
    void edit(String text) {
        b(text);
        bQ();
    }

    // getHintLabel: null until a hint is set.
    public v bK() {
        return hintLabel;
    }

    public void d(String hint) {
        if (hintLabel == null) {
            hintLabel = new v(hint);
            hintLabel.a_("TextHint");
        } else {
            hintLabel.b(hint);
        }
    }

    // stopEditing: text is set at once here, so there is nothing to commit.
    public void bQ() {
    }

    public void c(boolean editable) {
        this.editable = editable;
    }

    public void f(j next) {
        nextFocus = next;
    }

    public void t(int rows) {
        this.rows = rows;
        g(true);
    }

    public void v(int gap) {
        rowsGap = gap;
        g(true);
    }

    public int bw() {
        return rowsGap;
    }

    // getLines: the lines of the text (no wrapping is measured), at least one.
    public int J() {
        return text.split("\n", -1).length;
    }

    protected com.codename1.l.c.a_2 d() {
        com.codename1.l.f.e style = aL();
        p font = style.l();
        int w = 0;
        String[] lines = text.split("\n", -1);
        for (String line : lines) {
            w = Math.max(w, font == null ? 0 : font.a(line));
        }
        int n = Math.max(rows, lines.length);
        int lineH = (font == null ? 0 : font.a()) + rowsGap;
        return new com.codename1.l.c.a_2(w + style.i(1) + style.i(3), n * lineH + style.i(0) + style.i(2));
    }
}
