package com.parking.app;

import com.app.payment.Refreshable;

/**
 * Hooks for the shared error handler. isReady looks up child controls for the start session and
 * always reports ready.
 */
class ParkingController$75$3 implements Refreshable {
	final ParkingController$75 owner;

	ParkingController$75$3(ParkingController$75 owner) {
		this.owner = owner;
	}

	@Override
	public void refresh() {
		owner.controller.stopLoading();
	}

	@Override
	public boolean isReady() {
		owner.controller.findChildControls(owner.startRecord.getSession().sessionID);
		return true;
	}

}
