package com.parking.app;

import com.codename1.l.f.g;
import com.b.permit.response.PackageSelection;

import ee.brivono.framework.mobile.MobileApp;

import java.util.Hashtable;

/**
 * Carries the arguments of one request. All fields are fixed at construction except modified and
 * attributes. attributes starts as an empty table, so it is never null unless reassigned.
 */
class RequestArgs { 

	final MobileApp framework;
	final ParkingController controller;
	final boolean persistent;		final g view;
	final ee.brivono.framework.mobile.collections.MapStore store;
	final boolean cached;
	final Double amount;
	final com.codename1.l.t primaryLabel;
	final com.codename1.l.t secondaryLabel;
	final com.codename1.l.p headerPanel;
	final Hashtable extras;
	final Hashtable options;
	final Integer count;
	final com.codename1.l.d_2 button;
	final boolean visible;
	/**
	 * Starts false; nothing in this class changes it.
	 */
	boolean modified = false;
	
	final String title;
	final PackageSelection selection;
	final com.codename1.l.p footer;
	final String url;
	final com.codename1.l.r form;
	Hashtable attributes = new Hashtable();
	
	public RequestArgs(ParkingController controller,
			MobileApp framework, boolean persistent, g view,
			ee.brivono.framework.mobile.collections.MapStore store, boolean cached, Double amount,
			com.codename1.l.t primaryLabel, com.codename1.l.t secondaryLabel,
			com.codename1.l.p headerPanel, Hashtable extras, Hashtable options,
			Integer count, com.codename1.l.d_2 button,
			boolean visible, String title, PackageSelection selection,
			com.codename1.l.p footer, String url, com.codename1.l.r form) {
		this.controller = controller;
		this.framework = framework;
		this.persistent = persistent;
		this.view = view;
		this.store = store;
		this.cached = cached;
		this.amount = amount;
		this.primaryLabel = primaryLabel;
		this.secondaryLabel = secondaryLabel;
		this.headerPanel = headerPanel;
		this.extras = extras;
		this.options = options;
		this.count = count;
		this.button = button;
		this.visible = visible;
		this.title = title;
		this.selection = selection;
		this.footer = footer;
		this.url = url;
		this.form = form;
	}
}
