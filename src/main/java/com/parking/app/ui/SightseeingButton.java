/*
 * Custom drawing applies only when ae() equals "sigthseeingButton"; for any other value both ad()
 * and a(g) fall back to the superclass. In the custom case the height is twice the style font's
 * a(). Text may begin with a %new% prefix, which is drawn as a bold "NEW!" followed by the rest.
 * An optional arrow sits at the right, and lines run along the top and bottom edges.
 */
package com.parking.app.ui;

import com.codename1.l.d_2;

public class SightseeingButton extends d_2 {

    @Override
    public int ad() {
        if (isSightseeingButton()) {
            return aL().l().a() * 2;
        } else {
            return super.ad();
        }
    }

    private boolean isSightseeingButton() {
        return "sigthseeingButton".equals(ae());
    }

    @Override
    public void a(com.codename1.l.s g) {
        if (isSightseeingButton()) {
            com.codename1.l.f.e style = aL();

            com.codename1.l.t arrowIcon = u();

            g.a(style.k());

            // paint text
            com.codename1.l.p font = style.l();

            int x = Q() + style.i(1); // left
            int y = R() + (W() - style.l().a()) / 2; // top/valign

            String text = bw();
            if (text.startsWith("%new%")) {
                // The bold font is stored on the component under "boldFont", so the style lookup
                // runs only while e returns null, normally on the first paint.
                com.codename1.l.p boldFont = (com.codename1.l.p) e("boldFont");
                if (boldFont == null) {
                    boldFont = com.codename1.l.f.g.a().a("sigthseeingButtonBold").l();
                    b("boldFont", boldFont);
                }
                g.a(boldFont);
                String newText = "NEW!";
                g.a(newText, x, y);

                g.a(font);
                text = text.substring(5); // skip %new%
                g.a(text, x + boldFont.a(newText), y);
            } else {
                g.a(font);
                g.a(text, x, y);
            }

            // paint arrow icon
            if(arrowIcon != null) {
                g.a(arrowIcon, Q() + V() - (int)(arrowIcon.j() * 1.2),
                        R() + ((W() - arrowIcon.k()) / 2));
            }

            int color = 0x888888;
            g.a(color);
            g.c(Q(), R(), Q() + V(), R());
            g.c(Q(), R() + W() - 1, Q() + V(), R() + W() - 1);
        } else {
            super.a(g);
        }
    }
}
