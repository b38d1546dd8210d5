/*
 * Background step of the add-car flow: it loads the car model catalog, records on the registration
 * form as 'EVCarIsAutoCharged' whether auto charging is on, and then continues with
 * AddCarStoreRetryTask. Everything it reads comes from the AddCarSkipTask that created it.
 */
package com.b.a.car.registration;

import com.codename1.l.r;
import com.parking.app.ParkingController;
import com.parking.app.payment.cars.CarModelCatalog;
import com.parking.app.common.action.CheckedAction;
import com.selvevia.car.CarRegistrationFlow;
import com.b.a.car.registration.admin.AutoChargeSwitch;

class AddCarAutoChargeTask extends CheckedAction {
	private CarModelCatalog config;
	final AddCarSkipTask skipTask;

	AddCarAutoChargeTask(AddCarSkipTask skipTask, ParkingController p){
		super(p);
		this.skipTask = skipTask;
	}

	@Override
	public void performAction() throws Exception {
		this.config = CarRegistrationFlow.loadCarModels(skipTask.parkingController);
	}

	@Override
	public void onSuccess() {
		boolean autoChargeOn;
		if(RegistrationCarForm.isAutoChargeAllowed(skipTask.parkingController, skipTask.app, config)){
			autoChargeOn = AutoChargeSwitch.isAutoChargeOn(skipTask.app, skipTask.form);
		}else{
			autoChargeOn = false;
		}
		r registerForm = skipTask.app.getForm("registerForm");
		registerForm.b("EVCarIsAutoCharged", autoChargeOn ? Boolean.TRUE : Boolean.FALSE);

		Runnable storeRetryTask = new AddCarStoreRetryTask(this);
		// The activation message is passed only when auto charging is on and adding was not
		// skipped; otherwise null is passed along with the retry task.
		AutoChargeSwitch.runWithOptionalMessage(skipTask.parkingController, autoChargeOn && ! skipTask.skipped ? AutoChargeSwitch.getActivatedInfoMessage(skipTask.parkingController) : null, storeRetryTask);
	}
}
