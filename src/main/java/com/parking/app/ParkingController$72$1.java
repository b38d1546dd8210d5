/*
 * When run, this Runnable hands the form thread a stop callback for the outer target, carrying the
 * resolved errorParkingExtendNotPossible message.
 */
package com.parking.app;

class ParkingController$72$1 implements Runnable {
	
	ParkingController$72$1(final ParkingController$72 outer) {
		this.outer = outer;
	}
	
	@Override
	public void run() {
		outer.controller.runOnFormThread(outer.controller.createStopCallback(outer.target, outer.controller.resolve("errorParkingExtendNotPossible")));
	}
	
	final ParkingController$72 outer;
}
