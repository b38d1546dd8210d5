package com.parking.app;

import com.codename1.l.f.g;
import com.b.permit.response.PackageSelection;

import ee.brivono.framework.mobile.MobileApp;

import java.util.Hashtable;

/**
 * Carries the shared arguments of one subscription button build. All fields are fixed at
 * construction except titleAbove and addedAccountTypes. addedAccountTypes starts as an empty
 * table, so it is never null unless reassigned.
 */
class RequestArgs { 

	final MobileApp framework;
	final ParkingController app;
	final boolean infoButtons;		final g theme;
	final ee.brivono.framework.mobile.collections.MapStore texts;
	final boolean alternate;
	final Double lineScale;
	final com.codename1.l.t selectedImage;
	final com.codename1.l.t unselectedImage;
	final com.codename1.l.p descFont;
	final Hashtable descImages;
	final Hashtable descImagesPressed;
	final Integer descTopPadding;
	final com.codename1.l.d_2 selectButton;
	final boolean desclessSpecial;
	/**
	 * Starts false; set by any button whose texts ask for the title above it.
	 */
	boolean titleAbove = false;
	
	final String buttonStyle;
	final PackageSelection packageSelection;
	final com.codename1.l.p tinyFont;
	final String languageCode;
	final com.codename1.l.r form;
	Hashtable addedAccountTypes = new Hashtable();
	
	public RequestArgs(ParkingController app,
			MobileApp framework, boolean infoButtons, g theme,
			ee.brivono.framework.mobile.collections.MapStore texts, boolean alternate, Double lineScale,
			com.codename1.l.t selectedImage, com.codename1.l.t unselectedImage,
			com.codename1.l.p descFont, Hashtable descImages, Hashtable descImagesPressed,
			Integer descTopPadding, com.codename1.l.d_2 selectButton,
			boolean desclessSpecial, String buttonStyle, PackageSelection packageSelection,
			com.codename1.l.p tinyFont, String languageCode, com.codename1.l.r form) {
		this.app = app;
		this.framework = framework;
		this.infoButtons = infoButtons;
		this.theme = theme;
		this.texts = texts;
		this.alternate = alternate;
		this.lineScale = lineScale;
		this.selectedImage = selectedImage;
		this.unselectedImage = unselectedImage;
		this.descFont = descFont;
		this.descImages = descImages;
		this.descImagesPressed = descImagesPressed;
		this.descTopPadding = descTopPadding;
		this.selectButton = selectButton;
		this.desclessSpecial = desclessSpecial;
		this.buttonStyle = buttonStyle;
		this.packageSelection = packageSelection;
		this.tinyFont = tinyFont;
		this.languageCode = languageCode;
		this.form = form;
	}
}
