/*
 * Selects a car from the list. An entry without a record uploads a binding through BindingManager
 * and returns false, leaving SelectCarCallback to finish the task. An entry with a record saves it
 * as the default car, resolves the car model map and returns true. onSuccess then rebuilds the
 * list through loadAdminCars with carsMaps.
 */
package com.b.a.car.registration.admin;

import com.parking.app.ParkingController;
import com.parking.app.payment.binding.BindingManager;
import com.parking.app.payment.car.CarStore;
import com.parking.app.common.action.ActionListenerBase;
import com.selvevia.car.CarRegistrationFlow;
import com.b.a.car.registration.CarEntry;

import ee.brivono.framework.mobile.collections.MapStore;

import java.util.Vector;

class SelectCarTask extends ActionListenerBase {
    final CarSelectionAction this$0;
    private MapStore carsMaps;
    private boolean waitForBinding;

    SelectCarTask(final CarSelectionAction action, final ParkingController controller) {
        super(controller);
        this.this$0 = action;
    }

    @Override
    public boolean execute() throws java.lang.Exception {
        // The list of remaining cars is built with the chosen row's index and is used on both
        // paths.
        final Vector remainingCars = CarEntry.collectCarSelections(this$0.val$carList, this$0.val$carIdx);

        if (!this$0.val$carEntry.hasRecord()) {
            waitForBinding = true;
            // On this path carsMaps is never assigned, so loadAdminCars later receives null.
            BindingManager.uploadCarBinding(this$0.val$ctrl, this$0.val$carEntry.getCarSelection(), remainingCars, new SelectCarCallback(this));
            return false;
        }

        waitForBinding = false;
        CarStore.saveDefaultCarNo(this$0.val$ctrl, this$0.val$carEntry.getRecordCode());
        // The map returned here is the one handed to loadAdminCars in onSuccess.
        carsMaps = CarRegistrationFlow.resolveCarModel(this$0.val$ctrl, remainingCars, this$0.val$carsMaps);
        return true;
    }

    @Override
    public void onSuccess() {
        AdminCarsForm.loadAdminCars(this$0.val$ctrl, this$0.val$app, carsMaps);
    }

}
