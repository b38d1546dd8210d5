/*
 * When run, this Runnable shows the outer object's message on a form at once, passing true as the
 * second argument.
 */
package com.parking.app;

class ParkingController$72$4 implements Runnable {
	
	ParkingController$72$4(final ParkingController$72 outer) {
		this.outer = outer;
	}
	
	@Override
	public void run() {
		outer.controller.showFormNow(outer.message, true);
	}
	
	final ParkingController$72 outer;
}
