package com.parking.app;

/**
 * Handles a failed restart, not a stop, with refresh and error callbacks bound to this runnable.
 */
class ParkingController$69$3 implements Runnable {
	
	ParkingController$69$3(final ParkingController$69 outer, final String message, final Exception error) {
		this.outer = outer;
		this.message = message;
		this.error = error;
	}
	
	@Override
	public void run() {
		outer.controller.handleSessionError(message, error, new ParkingController$69$3$1(this), new ParkingController$69$3$2(this));
	}
	
	final ParkingController$69 outer;
	final String message;
	final Exception error;
}
