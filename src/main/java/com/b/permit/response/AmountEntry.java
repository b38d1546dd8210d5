package com.b.permit.response;

/**
 * One selectable amount. toString gives the label and getValue gives the value.
 */
public class AmountEntry {

    private String text;
    private String value;

    public AmountEntry(String text, String value) {
        this.text = text;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return text;
    }
}
