/*
 * Pairs a label with an enabled flag; both are set once in the constructor and only read
 * afterwards.
 */
package com.b.a.c.splash;

public class LabeledToggle {
    private String label;
    private boolean enabled;

    public LabeledToggle(final String label, final boolean enabled) {
        this.label = label;
        this.enabled = enabled;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean getEnabled() {
        return this.enabled;
    }
}
