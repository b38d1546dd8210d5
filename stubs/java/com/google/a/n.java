// Stand-in for the obfuscated barcode scanner (com.google.a.n): a point the decoder found, b() across and
// a() down.
package com.google.a;

public final class n {
    private final float x;
    private final float y;

    public n(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float a() {
        return y;
    }

    public float b() {
        return x;
    }
}
