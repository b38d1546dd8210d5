/*
 * Draws bw() centred on one line. When setSubtitle has given a value, the subtitle is drawn
 * centred in infoStyle, one style font a() lower.
 */
package com.parking.app.ui;

import com.codename1.l.d_2;

import ee.brivono.framework.mobile.menu.UiUtils;

public class SubscriptionButtonWithInfo extends d_2 {
    private String subtitle;
    private com.codename1.l.f.e infoStyle;

    public SubscriptionButtonWithInfo(String text, com.codename1.l.f.e infoStyle) {
        super(text);
        this.infoStyle = infoStyle;
        a_("subscriptionButtonWithInfo");
    }

    public void setSubtitle(String text) {
        this.subtitle = text;
    }

    @Override
    public void a(com.codename1.l.s g) {
        com.codename1.l.f.e style = aL();
        UiUtils.applyStyle(g, style);

        int x = Q();
        int y = R();
        int w = V();

        UiUtils.drawCenteredLine(g, bw(), style, x, y, w);

        y += style.l().a();
        if (subtitle != null) {
            UiUtils.applyStyle(g, infoStyle);
            UiUtils.drawCenteredLine(g, subtitle, infoStyle, x, y, w);
        }
    }

    @Override
    public int ad() {
        // Reserves one style font height plus two infoStyle font heights whether or not a subtitle
        // is set, and ac() reports the same number.
        return aL().l().a() + infoStyle.l().a() * 2;
    }

    @Override
    public int ac() {
        return ad();
    }
}
