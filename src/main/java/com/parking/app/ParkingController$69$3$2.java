package com.parking.app;

class ParkingController$69$3$2 implements com.app.payment.ErrorListener {
	
	ParkingController$69$3$2(final ParkingController$69$3 outer) {
		this.outer = outer;
	}
	
	/**
	 * Failures while handling the session error go back into handleError.
	 */
	@Override
	public void onError(final String message, final Exception error) {
		outer.outer.handleError(message, error);
	}
	
	final ParkingController$69$3 outer;
}
