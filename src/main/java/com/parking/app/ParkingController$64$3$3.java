package com.parking.app;

import ee.brivono.framework.mobile.model.ParkingInfo;
import ee.brivono.framework.mobile.model.ParkingRecord;
import ee.brivono.framework.mobile.model.ParkingSession;
import ee.brivono.framework.mobile.model.ServiceException;

/**
 * Handed to processSessions when the start request fails. Selections are ignored, and the caught
 * exception is only kept as a field.
 */
class ParkingController$64$3$3 implements com.app.payment.SelectionListener2 {
	
	ParkingController$64$3$3(final ParkingController$64$3 outer, final ServiceException error) {
		this.outer = outer;
		this.error = error;
	}
	
	@Override
	public void onSelected(final ParkingRecord record, final boolean value, final ParkingSession session, final ParkingInfo info, final int code) {
	}
	
	final ParkingController$64$3 outer;
	final ServiceException error;
}
