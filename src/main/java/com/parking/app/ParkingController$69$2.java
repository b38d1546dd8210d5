package com.parking.app;

class ParkingController$69$2 implements Runnable {
	
	ParkingController$69$2(final ParkingController$69 outer) {
		this.outer = outer;
	}
	
	/**
	 * After a failed stop, reopens the parking session from the holder's source.
	 */
	@Override
	public void run() {
		outer.controller.openParkingSession(outer.form, outer.holder.getSource(), true, null);
	}
	
	final ParkingController$69 outer;
}
