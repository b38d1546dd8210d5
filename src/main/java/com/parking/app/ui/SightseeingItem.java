/*
 * Draws one row: an optional leading icon, then the text with "%yelp%" replaced by an inline
 * image, a separator strip along the bottom and an optional arrow at the right. The inline image
 * comes from style.m(): the value 3 selects yelpIconAlt and any other value selects yelpIcon.
 */
package com.parking.app.ui;

import com.codename1.l.d_2;

public class SightseeingItem extends d_2 {
    private com.codename1.l.t icon;
    private com.codename1.l.t yelpIcon;
    private com.codename1.l.t yelpIconAlt;
    private boolean showSeparator;

    public SightseeingItem(String text, com.codename1.l.t icon, com.codename1.l.t yelpIcon,
            com.codename1.l.t yelpIconAlt, boolean showSeparator) {
        super(text);
        this.icon = icon;
        this.yelpIcon = yelpIcon;
        this.yelpIconAlt = yelpIconAlt;
        this.showSeparator = showSeparator;
        a_("sigthseeingItem");
    }

    @Override
    public void a(com.codename1.l.s g) {
        int rowX = Q();
        int rowY = R();

        com.codename1.l.f.e style = aL();

        // paint icon
        int textLeft = rowX;
        // With an icon present, the icon is drawn one icon.j() in from rowX and the text starts
        // three in. For example, j() = 16 puts the icon at rowX + 16 and the text at rowX + 48.
        if (icon != null) {
            g.a(icon, rowX + icon.j(), rowY + ((W() - icon.k()) / 2));
            textLeft += icon.j() * 3;
        } else {
            textLeft += style.i(1);
        }

        // paint text
        g.a(style.k());
        com.codename1.l.p font = style.l();
        g.a(font);

        String txt = bw();

        com.codename1.l.t yelpIcon = this.yelpIcon;
        boolean leftSeparatorDisabled = style.m() == 3;
        if (leftSeparatorDisabled) {
            yelpIcon = yelpIconAlt;
        }

        int vcentred = rowY + ((W() - font.a()) / 2);
        if (yelpIcon != null) {
            // With an icon present, the icon replaces "%yelp%" within the text; text without the
            // marker is drawn whole.
            int indexOfYelp = txt.indexOf("%yelp%");
            if (indexOfYelp >= 0) {
                String leftPart = txt.substring(0, indexOfYelp);
                g.a(leftPart, textLeft, vcentred);
                int iconLeft = textLeft + font.a(leftPart);

                g.a(yelpIcon, iconLeft, rowY + ((W() - yelpIcon.k()) / 2));

                // 6 is the length of "%yelp%". The tail is drawn, right after the image, only when
                // characters follow the marker.
                if (indexOfYelp + 6 < txt.length()) {
                    g.a(txt.substring(indexOfYelp + 6), iconLeft + yelpIcon.j(), vcentred);
                }
            } else {
                g.a(txt, textLeft, vcentred);
            }
        } else {
            g.a(txt, textLeft, vcentred);
        }

        g.a(0xcccccc);
        final int separatorHeight = 2;

        // The separator starts at rowX when an inline image was chosen or showSeparator is set;
        // otherwise it starts at textLeft, so it begins under the text.
        int left = yelpIcon != null ? rowX : textLeft;
        if (showSeparator) {
            left = rowX;
        }
        g.d(/*X*/left, /*Y*/rowY + W() - separatorHeight,
                /*WIDTH*/rowX + V() - left,
                /*HEIGHT*/separatorHeight);

        com.codename1.l.t arrowIcon = u();
        if (arrowIcon != null) {
            g.a(arrowIcon, rowX + V() - (int)(arrowIcon.j() * 1.2),
                    R() + ((W() - arrowIcon.k()) / 2));
        }
    }
}
