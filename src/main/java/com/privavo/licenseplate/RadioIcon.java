/*
 * A radio control that paints the active image when G() is true and u() otherwise, shifted down by
 * padding. The constructor loads both images and passes them to e(), c() and b(). Its size comes
 * from the active image plus the padding and an extra 80% width.
 */
package com.privavo.licenseplate;

import com.codename1.l.ac;
import com.codename1.l.s;
import com.codename1.l.t;

import ee.brivono.framework.mobile.MobileApp;

public class RadioIcon extends ac {

    private t activeIcon;
    private t inactiveIcon;
    private int padding;
    private int iconSize;

    public RadioIcon(MobileApp engine, int paddingSize) {
        a_("Container");
        activeIcon = engine.loadResource("Radiobutton_Active.png");
        // iconSize is 80% of the active image's j() and is added to that j() in ac(). For example,
        // 50 gives 40 and a width of 90.
        iconSize = (int) (0.8 * activeIcon.j());
        padding = paddingSize;
        inactiveIcon = engine.loadResource("Radiobutton_Inactive.png");
        e(inactiveIcon);
        c(activeIcon);
        b(activeIcon);
    }

    @Override
    public void a(s g) {
        int xPos = Q();
        int yPos = R() + padding;
        g.a(G() ? activeIcon : u(), xPos, yPos);
    }

    @Override
    public int ad() {
        // Padding is counted above and below the image's k(). Paint shifts the image down by one
        // padding.
        return 2 * padding + activeIcon.k();
    }

    @Override
    public int ac() {
        return activeIcon.j() + iconSize;
    }
}
