/*
 * Paints an optional image at the left padding, centred vertically, with the text just after it,
 * centred on style.l().a(). ad() adds image.k() to one line of style.l().a(), although paint puts
 * the two side by side.
 */
package com.parking.app.ui;

import com.codename1.l.d_2;
import com.codename1.l.s;
import com.codename1.l.t;

import ee.brivono.framework.mobile.menu.UiUtils;

public class IconTextLabel extends d_2 {

	@Override
	public void a(s grph) {
		com.codename1.l.f.e style = aL();
		UiUtils.applyStyle(grph, style);
		
		t image = bx();
		
		int left = Q() + style.i(1);
                int top = R();

		if (image != null) {
			grph.a(image, left, top + (W() - image.k())/2);
			left += image.j();
		}
		
		String text = bw();
		if (text != null) {
			int lineHeight = style.l().a();
			grph.a(text, left, top + (W() - lineHeight)/2);
		}
	}
	
	@Override
	public int ad() {
		int height = 0;
		
		t image = bx();
		if (image != null) height += image.k();

		return height + aL().l().a();
	}
}
