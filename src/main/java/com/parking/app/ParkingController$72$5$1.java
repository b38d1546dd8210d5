/*
 * When run, this Runnable queues a payment callback on the controller's task runner, built with
 * every boolean argument false and the value 5.
 */
package com.parking.app;

class ParkingController$72$5$1 implements Runnable {
	
	ParkingController$72$5$1(final ParkingController$72$5 outer) {
		this.outer = outer;
	}
	
	@Override
	public void run() {
		outer.outer.controller.runTask(outer.outer.controller.createPaymentCallback(false, false, false, false, 5, false));
	}
	
	final ParkingController$72$5 outer;
}
