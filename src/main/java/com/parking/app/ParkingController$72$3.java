/*
 * This Runnable's run does nothing; it only keeps a reference to the outer object.
 */
package com.parking.app;

class ParkingController$72$3 implements Runnable {
	
	ParkingController$72$3(final ParkingController$72 outer) {
		this.outer = outer;
	}
	
	@Override
	public void run() {
	}
	
	final ParkingController$72 outer;
}
