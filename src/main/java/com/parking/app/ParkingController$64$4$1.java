package com.parking.app;

class ParkingController$64$4$1 implements com.app.payment.Refreshable {
	
	ParkingController$64$4$1(final ParkingController$64$4 outer) {
		this.outer = outer;
	}
	
	/**
	 * Resets the cancel form. The verify form is reopened only if run() found and cleared its zone
	 * field.
	 */
	@Override
	public void refresh() {
		outer.outer.controller.setupCancelForm(outer.form);
		if (outer.zoneFieldFilled) {
			outer.outer.controller.showVerifyForm();
		}
	}
	
	/**
	 * Readiness is whatever clearPendingIfAny reports.
	 */
	@Override
	public boolean isReady() {
		return outer.outer.controller.clearPendingIfAny();
	}
	
	final ParkingController$64$4 outer;
}
