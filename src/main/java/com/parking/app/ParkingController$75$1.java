package com.parking.app;

/**
 * Runs on the form thread: stores the stop result and refreshes the session list.
 */
class ParkingController$75$1 implements Runnable {
	final ParkingController$75 owner;

	ParkingController$75$1(ParkingController$75 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
	owner.controller.sessionManager.setRecord(owner.resultRecord);
	owner.controller.updateSessionList(false);
}
}
