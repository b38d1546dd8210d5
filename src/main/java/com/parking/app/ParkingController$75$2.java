package com.parking.app;

/**
 * Runs after the account table refresh and opens the config dialog for the stop result.
 */
class ParkingController$75$2 implements Runnable {
	final ParkingController$75 owner;

	ParkingController$75$2(ParkingController$75 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
	owner.openConfig();
}
}
