/*
 * Holds a style callback and a font value given to the constructor. Neither has a setter, so both
 * stay as given for the object's lifetime.
 */
package com.app.payment;

import com.codename1.l.r;
import ee.brivono.framework.mobile.MobileApp;

public class StyleConfig {
    private MobileApp.TaskCallback style;
    private r font;

    public StyleConfig(MobileApp.TaskCallback style, r font) {
        this.style = style;
        this.font = font;
    }

    public MobileApp.TaskCallback getStyle() {
        return this.style;
    }

    public r getFont() {
        return this.font;
    }
}
