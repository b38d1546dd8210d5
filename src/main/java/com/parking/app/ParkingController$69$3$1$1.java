package com.parking.app;

class ParkingController$69$3$1$1 implements Runnable {
	
	ParkingController$69$3$1$1(final ParkingController$69$3$1 outer) {
		this.outer = outer;
	}
	
	/**
	 * Shows the holder's label as a message, queued through runOnFormThread.
	 */
	@Override
	public void run() {
		outer.outer.outer.controller.showMessage(outer.outer.outer.holder.getLabel());
	}
	
	final ParkingController$69$3$1 outer;
}
