package com.parking.app.ui.form.asset;

import com.codename1.l.ac;

import ee.brivono.framework.mobile.MobileApp;

/**
 * A radio button for one charger asset, named and labelled with the asset name, in the large or the
 * small asset button style.
 */
public class AssetButton extends ac {

	public AssetButton(MobileApp app, String name, boolean bigger) {
		super(name);
		h(name);
		a_(bigger ? "assetButton" : "assetButtonSmall");
	}
}
