/*
 * Paints a label with a status icon, using a check image and one style when active and a stop
 * image and another style when not. The icon's side of the label depends on a stored, inverted
 * copy of the flag. ac() and ad() size the button from the icon, the label text, the style font
 * and a small vertical gap.
 */
package com.privavo.licenseplate;

import com.codename1.l.d_2;
import com.codename1.l.f.e;
import com.codename1.l.p;
import com.codename1.l.s;
import com.codename1.l.t;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.menu.UiUtils;

public class AutoChargeStatusButton extends d_2 {

    private String label;
    private boolean checked;
    private t icon;
    private int gap;

    public AutoChargeStatusButton(MobileApp engine, String title, boolean checked) {
        icon = engine.loadResource(checked ? "smallGreenCheckmark.png" : "greyStop.png");
        a_(checked ? "autochargeStatusButton" : "grayPriceplanStatus");
        label = title;
        this.checked = !checked; // when not activated, the icon is drawn after the label
        // gap is a tenth of the style font's a() and is added above and below in ad(). For
        // example, 30 gives 3 and a height of 36.
        gap = (int) (aL().l().a() * 0.1);
    }

    @Override
    public int ac() {
        final e st = aL();
        final p fnt = st.l();
        // The width is the icon's j(), the label width and both side margins. The icon term is
        // skipped when there is no icon.
        return (icon != null ? icon.j() : 0) + fnt.a(label) + st.i(1) + st.i(3);
    }

    @Override
    public int ad() {
        return aL().l().a() + gap * 2;
    }

    @Override
    public void a(s g) {
        int iWidth = Q();
        int iHeight = R();
        e pplanStyle = aL();
        UiUtils.applyStyle(g, pplanStyle);

        // Q() and R() serve as the drawing origin, so x starts after the left margin i(1).
        int xPos = iWidth + pplanStyle.i(1);

        if (icon != null && !checked) {
            // The icon is centered within W() using its k() value. The same offset is used whether
            // it is drawn before or after the label.
            int iconTopLeft = iHeight + (W() - icon.k()) / 2;
            g.a(icon, xPos, iconTopLeft);
            xPos += icon.j();
        }
        g.a(label, xPos, iHeight);
        if (icon != null && checked) {
            xPos += pplanStyle.l().a(label); // for drawing the icon
            int iconTopLeft = iHeight + (W() - icon.k()) / 2;
            g.a(icon, xPos, iconTopLeft);
        }
    }

}
