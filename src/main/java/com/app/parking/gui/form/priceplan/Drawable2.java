/*
 * Contract for fixed-size items that paint themselves at a given top-left position.
 */
package com.app.parking.gui.form.priceplan;

import com.codename1.l.s;

public interface Drawable2 {

    int getWidth();

    int getHeight();

    void paint(s aGraphics, int topLeftX, int topLeftY);

}
