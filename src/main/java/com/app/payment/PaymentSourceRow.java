/*
 * Row for a Credentials value: the base is built without the subitem style, and each bind shows
 * the key as label, with no image, hint or error.
 */
package com.app.payment;

import com.codename1.l.j;
import com.codename1.l.w;
import com.parking.app.ParkingController;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.common.Credentials;

/**
 * Row for payment sources in a payment sources collection.
 */
public class PaymentSourceRow extends PaymentSourceRowBase {

    public PaymentSourceRow (MobileApp app, ParkingController controller) {
	super (app, controller, false);
    }

    @Override
    public j a (w cmp, Object value, int index, boolean isSelected) {
	Credentials credentials = (Credentials) value;
	// On null the previous bind's values stay and are drawn.
	if (credentials != null) {
	    bindValues (cmp, isSelected, null, credentials.getKey (), null, false);
	}
	return this;
    }
}
