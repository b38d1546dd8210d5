/*
 * This ErrorListener passes each reported message and exception unchanged to the outer object's
 * handleError.
 */
package com.parking.app;

class ParkingController$72$6 implements com.app.payment.ErrorListener {
	
	ParkingController$72$6(final ParkingController$72 outer) {
		this.outer = outer;
	}
	
	@Override
	public void onError(final String message, final Exception error) {
		outer.handleError(message, error);
	}
	
	final ParkingController$72 outer;
}
