/*
 * Last step of the add-car flow: it asks CarRegistrationFlow to finish car selection, telling it
 * whether the add-car form is in registration mode.
 */
package com.b.a.car.registration;

import com.selvevia.car.CarRegistrationFlow;

class AddCarStoreRetryTask implements Runnable {
	final AddCarAutoChargeTask autoChargeTask;

	AddCarStoreRetryTask(AddCarAutoChargeTask autoChargeTask){
		this.autoChargeTask = autoChargeTask;
	}

	@Override
	public void run() {
		boolean isCarAdded = RegistrationCarForm.isCarAdded(autoChargeTask.skipTask.form);
		CarRegistrationFlow.finishCarSelection(isCarAdded, autoChargeTask.skipTask.parkingController, autoChargeTask.skipTask.app);
	}			
}
