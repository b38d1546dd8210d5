// Stand-in for the obfuscated Codename One UI layer: Dimension.
package com.codename1.l.c;

public class a_2 {
    private int width;
    private int height;

    public a_2() {
    }

    public a_2(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int a() {
        return width;
    }

    public void a(int width) {
        this.width = width;
    }

    public int b() {
        return height;
    }

    public void b(int height) {
        this.height = height;
    }
}
