/*
 * Runnable that startCarLoad posts to the form thread. It rebuilds the SelectedCar from the
 * registration form, then reports null, saves the selection directly, or hands the car to a
 * CarLoadAction task. Errors from building or saving go to the same ResultHandler that
 * CarLoadAction and CarUploadHandler use.
 */
package com.selvevia.car;

import com.parking.app.ParkingController;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.vehicle.CustomFieldsData;
import ee.brivono.framework.mobile.upload.ResultHandler;

/** Resolves the selected car's details then notifies the handler. */
final class CarLoader implements Runnable {

    /**
     * These package-private fields are read directly by CarLoadAction and CarUploadHandler.
     */
    final ParkingController app;
    final MobileApp mobile;
    final ResultHandler handler;
    final boolean forceCheck;

    CarLoader(ParkingController app, MobileApp mobile, ResultHandler handler, boolean forceCheck) {
        this.app = app;
        this.mobile = mobile;
        this.handler = handler;
        this.forceCheck = forceCheck;
    }

    @Override
    public void run() {
        SelectedCar car;
        try {
            car = CarRegistrationFlow.buildSelectedCar(mobile);
        } catch (Exception e) {
            handler.onError(e);
            // Returning here keeps the handler from getting a second callback after onError.
            return;
        }
        // A null car means EVCarID or EVCarOutlet is missing, so a null result is reported. An
        // opted-out car is saved without a details lookup. Any other car needs the CarLoadAction
        // lookup first.
        if (car == null || car.isDontWantToSelect()) {
            if (car != null) {
                applyCar(car);
            } else {
                handler.onResult((CustomFieldsData) null);
            }
        } else {
            app.runTask(new CarLoadAction(this, app, car));
        }
    }

    /**
     * Also used by CarLoadAction when no added car is found. Exceptions thrown by the save call go
     * to onError rather than to the caller.
     */
    final void applyCar(SelectedCar car) {
        app.showLoading(mobile.getPlatformForm());
        try {
            CarSelectionHelper.saveSelection(car, app, handler);
        } catch (Exception e) {
            handler.onError(e);
        }
    }
}
