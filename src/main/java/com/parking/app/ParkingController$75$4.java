package com.parking.app;

import com.app.payment.ErrorListener;

/**
 * Feeds failures from the shared error handler back into the owning task's handleFailure.
 */
class ParkingController$75$4 implements ErrorListener {
	final ParkingController$75 owner;

	ParkingController$75$4(ParkingController$75 owner) {
		this.owner = owner;
	}

	@Override
	public void onError(String actionName, Exception ex) {
		owner.handleFailure(actionName, ex);
	}

}
