/*
 * Pairs a label with a boolean flag. Both are fixed by the constructor and cannot change
 * afterwards.
 */
package com.b.a.ticket;

public class TextFlag {
    private String label;
    private boolean flagged;

    public TextFlag(String label, boolean flagged) {
        this.label = label;
        this.flagged = flagged;
    }

    public String getLabel() {
        return label;
    }

    public boolean isFlagged() {
        return flagged;
    }
}
