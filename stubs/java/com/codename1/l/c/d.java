// Stand-in for the obfuscated Codename One UI layer: Rectangle.
package com.codename1.l.c;

public class d {
    private final int x;
    private final int y;
    private final a_2 size;

    public d(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.size = new a_2(width, height);
    }

    public a_2 c() {
        return size;
    }

    public int e() {
        return x;
    }

    public int f() {
        return y;
    }
}
