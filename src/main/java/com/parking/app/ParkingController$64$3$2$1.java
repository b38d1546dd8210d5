package com.parking.app;

import com.b.permit.response.AmountEntry;
import com.b.permit.response.PaymentResponse;

class ParkingController$64$3$2$1 implements Runnable {
	
	ParkingController$64$3$2$1(final ParkingController$64$3$2 outer, final PaymentResponse result) {
		this.outer = outer;
		this.result = result;
	}
	
	/**
	 * Passes the chosen source and its default amount to paymentStatusCallback, along with the
	 * start call's source name, confirm flag and existing session.
	 */
	@Override
	public void run() {
		outer.outer.outer.controller.runTask(outer.outer.outer.controller.paymentStatusCallback(outer.outer.outer.form, result.sourceId, new AmountEntry(result.defaultAmountText, result.defaultAmount), null, true, outer.outer.outer.sourceName, outer.outer.outer.askPayConfirm, outer.outer.outer.existingSession));
	}
	
	final ParkingController$64$3$2 outer;
	final PaymentResponse result;
}
