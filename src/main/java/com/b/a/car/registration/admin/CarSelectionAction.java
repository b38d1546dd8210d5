/*
 * Action listener for one car row's radio button. It keeps the values CarListItem captured for
 * that row. When the button is selected and the row was not selected at build time, it hands a
 * SelectCarTask to ctrl.runTask. SelectCarTask and SelectCarCallback reach back into these fields
 * through this$0.
 */
package com.b.a.car.registration.admin;

import com.parking.app.ParkingController;
import com.b.a.car.registration.CarEntry;
import com.privavo.licenseplate.LicensePlateRadioButton;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.collections.MapStore;

import java.util.Vector;

class CarSelectionAction implements com.codename1.l.b.b_2 {

    /**
     * self is set but never read in the shown code. The val$ fields are what SelectCarTask uses.
     */
    final CarListItem self;
    final LicensePlateRadioButton val$radioButton;
    final boolean val$previouslySelectedCar;
    final ParkingController val$ctrl;
    final Vector val$carList;
    final int val$carIdx;
    final CarEntry val$carEntry;
    final MapStore val$carsMaps;
    final MobileApp val$app;

    CarSelectionAction(final CarListItem carListItem, final LicensePlateRadioButton radioButton, final boolean previouslySelectedCar, final ParkingController ctrl, final Vector carList, final int carIdx, final CarEntry carEntry, final MapStore carsMaps, final MobileApp app) {
        this.self = carListItem;
        this.val$radioButton = radioButton;
        this.val$previouslySelectedCar = previouslySelectedCar;
        this.val$ctrl = ctrl;
        this.val$carList = carList;
        this.val$carIdx = carIdx;
        this.val$carEntry = carEntry;
        this.val$carsMaps = carsMaps;
        this.val$app = app;
    }

    @Override
    public void a(com.codename1.l.b.a_2 event) {
        // Clicking a car that was already selected when the list was built does nothing. This is
        // because val$previouslySelectedCar is fixed until the list is rebuilt.
        if (this.val$radioButton.isSelected() && !this.val$previouslySelectedCar) {
            this.val$ctrl.runTask(new SelectCarTask(this, this.val$ctrl));
        }
    }

}
