/*
 * Second stage of a car load, run by CarLoader through app.runTask. performAction resolves the
 * selected car's added-car details and keeps any exception instead of throwing it. onSuccess then
 * takes one of three paths: report the error, load the car page asynchronously, or save the plain
 * selection through the owning loader.
 */
package com.selvevia.car;

import com.parking.app.common.action.CheckedAction;
import com.b.a.car.registration.RegistrationCarForm;
import com.app.cache.page.PageLoader;
import com.parking.app.ParkingController;

import ee.brivono.framework.mobile.model.CarInfo;

/** Resolves the added-car details of the selected car, then continues loading it. */
class CarLoadAction extends CheckedAction {

    final CarLoader loader;
    final SelectedCar selected;
    CarInfo carInfo;
    /**
     * Stays null unless performAction catches an exception. onSuccess tests it before carInfo, so
     * a failed resolve skips both the page load and the plain save.
     */
    Exception loadError = null;

    CarLoadAction(CarLoader loader, ParkingController app, SelectedCar selected) {
        super(app);
        this.loader = loader;
        this.selected = selected;
    }

    @Override
    public void performAction() throws Exception {
        try {
            carInfo = RegistrationCarForm.resolveAddedCar(loader.mobile, loader.app, selected);
        } catch (Exception e) {
            loadError = e;
        }
    }

    @Override
    public void onSuccess() {
        if (loadError != null) {
            loader.handler.onError(loadError);
        } else if (carInfo != null) {
            loader.app.showLoading(loader.mobile.getPlatformForm());
            try {
                // CarUploadHandler wraps the loader's handler, so this path reports to the same
                // handler as the other two.
                PageLoader.loadPageAsync(carInfo, loader.app, selected,
                        new CarUploadHandler(this, loader.handler), loader.forceCheck);
            } catch (Exception e) {
                loader.handler.onError(e);
            }
        } else {
            // With no error and no added car, the selection is saved directly, the same way
            // CarLoader saves an opted-out car.
            loader.applyCar(selected);
        }
    }
}
