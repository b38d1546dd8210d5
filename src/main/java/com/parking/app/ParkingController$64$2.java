package com.parking.app;

class ParkingController$64$2 implements com.app.payment.ValueListener {
	
	ParkingController$64$2(final ParkingController$64 outer) {
		this.outer = outer;
	}
	
	@Override
	public void onValueChanged(final boolean required) {
		outer.fundingRequired = required;
		outer.controller.runTask(outer.createHandler(false, false, null));
	}
	
	final ParkingController$64 outer;
}
