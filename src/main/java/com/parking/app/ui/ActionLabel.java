/*
 * A d_2 subclass that calls its optional callback before the base paint, so the listener runs on
 * every repaint.
 */
package com.parking.app.ui;

import com.codename1.l.d_2;
import com.codename1.l.s;

import ee.brivono.framework.mobile.Callback;

public class ActionLabel extends d_2 {
	
	private Callback actionListener;
	
	public void setActionListener(Callback listener) {
		this.actionListener = listener;
	}
	
	@Override
	public void a(s arg) {
		if (actionListener!=null) actionListener.invoke();
		super.a(arg);
	}
}
