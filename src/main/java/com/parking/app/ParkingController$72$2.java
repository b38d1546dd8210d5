/*
 * This Runnable carries a ParkingSession into a deferred call that ends the loading state and then
 * applies the payment status.
 */
package com.parking.app;

import ee.brivono.framework.mobile.model.ParkingSession;

class ParkingController$72$2 implements Runnable {
	
	ParkingController$72$2(final ParkingController$72 outer, final ParkingSession session) {
		this.outer = outer;
		this.session = session;
	}
	
	@Override
	public void run() {
		// Only the session is stored here; every other argument is read from the outer object when
		// run executes, not when this object is built.
		outer.controller.stopLoading();
		outer.controller.applyPaymentStatus(outer.form, outer.sourceName, outer.amount, outer.title, outer.flag, outer.target, outer.autoFlag, session);
	}
	
	final ParkingController$72 outer;
	final ParkingSession session;
}
