// Stand-in for the obfuscated barcode scanner (com.google.a.l): a decoded code, whose text toString() gives.
package com.google.a;

public final class l {
    private final String text;

    public l(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
