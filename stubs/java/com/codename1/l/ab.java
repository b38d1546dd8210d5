// Stand-in for the obfuscated Codename One UI layer: RGBImage, an image made of ARGB pixels.
package com.codename1.l;

public class ab extends t {
    public ab(int[] rgb, int w, int h) {
        super(w, h);
        this.rgb = rgb;
    }
}
