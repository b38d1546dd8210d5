/*
 * A d_2 subclass whose paint first invokes an optional callback, then draws the bx-style image u()
 * at the left padding, centred vertically. It then passes the text to FormRenderer with an offset
 * past that image.
 */
package com.parking.app.ui;

import com.codename1.l.d_2;
import com.codename1.l.s;
import com.codename1.l.t;
import com.app.payment.FormRenderer;

import ee.brivono.framework.mobile.Callback;

public class ActionButton extends d_2 {
	
	private Callback actionListener;
	
	@Override
	protected com.codename1.l.c.a_2 d() {
		com.codename1.l.c.a_2 a = super.d();
        if (bx() != null) {
            a.a(a.a() + aL().i(1));
        }
        return a;
	}
	
	public void setActionListener(Callback curr) {
		this.actionListener = curr;
	}

	@Override
	public void a(s grph) {
		if (actionListener!=null) actionListener.invoke();
        t d = u();
        com.codename1.l.f.e s = aL();
        int dy = 0;
        
        if (d != null) {
            grph.a(d, Q() + s.i(1), R() + (W() - d.k()) / 2);
            // dy stays 0 without an image; otherwise it is s.i(1) plus d.j() and becomes the text
            // offset.
            dy = s.i(1) + d.j();
        }
         
        FormRenderer.drawTextAtOffset(grph, s, this, this.bw(), null, 0, this.W(), dy);
	}
}
