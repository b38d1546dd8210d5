package com.parking.app;

class ParkingController$64$3$1 implements Runnable {
	
	ParkingController$64$3$1(final ParkingController$64$3 outer) {
		this.outer = outer;
	}
	
	/**
	 * Seeds startErrorForm with flow type 2 and the zone's partner id for the error screen.
	 */
	@Override
	public void run() {
		final com.codename1.l.r form = outer.outer.controller.formManager.getForm("startErrorForm");
		form.b("flowType", new Integer(2));
		form.b("addSourceToPartner", outer.outer.zoneVerify.partnerId);
	}
	
	final ParkingController$64$3 outer;
}
