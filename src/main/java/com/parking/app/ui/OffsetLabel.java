package com.parking.app.ui;

import com.codename1.l.s;
import com.codename1.l.v;

import ee.brivono.framework.mobile.menu.UiUtils;

/**
 * A label whose text position is adjusted by a fraction of the line height.
 * 
 */
public class OffsetLabel extends v {
	
	private double fractionOffset;
	
	/**
	 * Same as Label constructor; plus a fraction of the line height used to
	 * place the text vertically.
	 */
	public OffsetLabel(String text, String UIID, double fractionOffset) {
		super(text);
		this.fractionOffset = fractionOffset;
		a_(UIID);
	}
	
	@Override
	public void a(s grph) {
		UiUtils.applyStyle(grph, aL());
		String st = bw();
		if (st!=null) {
			// With W() = 40, aL().l().a() = 20 and fractionOffset 1.5, tH is 30 and the text
			// starts 5 below R(). The cast truncates.
			int tH = (int)(aL().l().a() * fractionOffset);
			grph.a(st, this.Q(), this.R() + (this.W() - tH)/2);
		}
	}

}
