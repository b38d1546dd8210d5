/*
 * Draws a title row. When both bx() and icon are present, bx() is centred horizontally and icon is
 * stretched into the strips on either side of it. Then bw() is drawn right-aligned in the
 * component's style, and subtitle is drawn left-aligned in priceStyle.
 */
package com.parking.app.ui;

import com.codename1.l.d_2;

import ee.brivono.framework.mobile.menu.UiUtils;

public class SightseeingTitleButton extends d_2 {
    private com.codename1.l.t icon;
    private String subtitle;
    private com.codename1.l.f.e priceStyle;

    public SightseeingTitleButton(String text, com.codename1.l.t icon, String subtitle, com.codename1.l.f.e priceStyle) {
        super(text);
        this.icon = icon;
        this.subtitle = subtitle;
        this.priceStyle = priceStyle;
        a_("sightseeingTitleButton");
    }

    @Override
    public void a(com.codename1.l.s g) {
        // paint background image, if present
        com.codename1.l.t bgImage = bx();
        if (bgImage != null && this.icon != null) {

            // The left strip gets half of what bgImage.j() leaves of V(). For example, V() = 320
            // and j() = 200 give 60 on each side; with V() = 321 the right strip takes the extra
            // pixel and is 61.
            int leftPart = (V() - bgImage.j()) / 2;

            int leftPartRenderingLeft = Q();
            int leftPartRenderingWidth = leftPart;
            int leftPartRenderingHeight = icon.k();
            UiUtils.drawWithSavedState(g, this.icon,
                    leftPartRenderingLeft, R(),
                    leftPartRenderingWidth, leftPartRenderingHeight);

            int centerPartLeft = Q() + leftPart;
            g.a(bgImage, centerPartLeft, R());

            int rightPartRenderingLeft = Q() + leftPart + bgImage.j();
            int rightPartRenderingWidth = Q() + V() - rightPartRenderingLeft;
            int rightPartRenderingHeight = icon.k();
            UiUtils.drawWithSavedState(g, this.icon,
                    rightPartRenderingLeft, R(),
                    rightPartRenderingWidth, rightPartRenderingHeight);
        }

        com.codename1.l.f.e style = aL();
        g.a(style.k());

        // paint name and price
        com.codename1.l.p font = style.l();
        g.a(font);

        String price = bw();
        if (price != null) {
            // Right-aligned so the text ends style.i(3) before the right edge.
            int px = Q() + V() - style.i(3) - font.a(price);
            int py = R() + ((W() - font.a()) / 2);
            g.a(price, px, py);
        }

        g.a(priceStyle.k());
        g.a(priceStyle.l());

        // paint titre
        int x = Q() + style.i(1);
        g.a(subtitle, x,
                R() + ((W() - priceStyle.l().a()) / 2));
    }
}
