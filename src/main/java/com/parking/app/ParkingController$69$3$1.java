package com.parking.app;

class ParkingController$69$3$1 implements com.app.payment.Refreshable {
	
	ParkingController$69$3$1(final ParkingController$69$3 outer) {
		this.outer = outer;
	}
	
	/**
	 * Shows the label through runOnFormThread. Readiness comes from clearPendingIfAny.
	 */
	@Override
	public void refresh() {
		outer.outer.controller.runOnFormThread(new ParkingController$69$3$1$1(this));
	}
	
	@Override
	public boolean isReady() {
		return outer.outer.controller.clearPendingIfAny();
	}
	
	final ParkingController$69$3 outer;
}
