/*
 * Sets the name "sightseeingSpacer" through a_ and draws nothing in a(g).
 */
package com.parking.app.ui;

import com.codename1.l.d_2;

public class SightseeingSpacer extends d_2 {

    public SightseeingSpacer() {
        a_("sightseeingSpacer");
    }

    @Override
    public void a(com.codename1.l.s g) {
        // no-op
    }
}
