/*
 * Runs on the form thread to start the add-car flow. Unless adding was skipped, it validates the
 * plate first. After that it runs a retry task found under 'storeRetryTask', or else starts
 * AddCarAutoChargeTask.
 */
package com.b.a.car.registration;

import com.codename1.l.r;
import com.parking.app.ParkingController;

import ee.brivono.framework.mobile.MobileApp;

final class AddCarSkipTask implements Runnable {
	final boolean skipped;
	final r form;
	final ParkingController parkingController;
	final MobileApp app;

	AddCarSkipTask(boolean skipped, r addCarForm,
			ParkingController parkingController, MobileApp app) {
		this.skipped = skipped;
		this.form = addCarForm;
		this.parkingController = parkingController;
		this.app = app;
	}

	@Override
	public void run() {
		if(skipped || RegistrationCarForm.runAutoCharge(form, parkingController)) {
			Runnable storeRetryTask = (Runnable)form.e("storeRetryTask");
			if(storeRetryTask != null){
				storeRetryTask.run();
			}else{
				parkingController.runTask(new AddCarAutoChargeTask(this, parkingController));
			}
		}
	}
}
