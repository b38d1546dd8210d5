package com.parking.app;

class ParkingController$64$4$2 implements com.app.payment.ErrorListener {
	
	ParkingController$64$4$2(final ParkingController$64$4 outer) {
		this.outer = outer;
	}
	
	/**
	 * Failures while handling the session error go back into reportFailure with the same form.
	 */
	@Override
	public void onError(final String message, final Exception error) {
		outer.outer.reportFailure(outer.form, message, error);
	}
	
	final ParkingController$64$4 outer;
}
