/*
 * Draws an image centered in a given width with the initials centered over it, using text sizes
 * measured once in the constructor and a top padding of a tenth of image.k(), cast to int.
 */
package com.b.a.g.form;

import com.codename1.l.f.e;
import com.codename1.l.s;
import com.codename1.l.t;

public class InitialsBadge {
    private t image;
    private String initials;
    private int textHeight, textWidth;
    private int topPadding;
    private e font;

    public InitialsBadge(e font, String initials, t image) {
        this.font = font;
        this.initials = initials;
        this.image = image;
        textWidth = font.l().a(initials);
        textHeight = font.l().a();
        topPadding = 0;
        topPadding = (int)(0.1*image.k());
    }

    public int paint(s g, int maxW, int y) {
        int x = maxW/2;

        g.a(font.k());
        g.a(image, x-image.j()/2, y+topPadding);
        g.a(font.l());
        // Example: topPadding 5, getHeight 55 and textHeight 20 give (55-5-20)/2 = 15, so the text
        // is drawn at y+20.
        g.a(initials, x-textWidth/2, y+topPadding+(getHeight()-topPadding-textHeight)/2);
        return image.k();
    }


    public int getHeight() {
        return topPadding+image.k();
    }
}
