/*
 * Turns the outcome of a car load back into calls on CarNavigationCallback, keeping the task so
 * errors can be passed on to app.handleError.
 */
package com.selvevia.car;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.vehicle.CustomFieldsData;
import ee.brivono.framework.mobile.upload.ResultHandler;

class CarNavigationResultHandler implements ResultHandler {

    final CarNavigationCallback callback;
    final MobileApp.CancellableTask task;

    CarNavigationResultHandler(CarNavigationCallback callback, MobileApp.CancellableTask task) {
        this.callback = callback;
        this.task = task;
    }

    @Override
    public void onResult(CustomFieldsData result) {
        // The result value is ignored; a null result finishes navigation just like a real one.
        callback.finishNavigation();
    }

    @Override
    public void onError(Exception e) {
        callback.handleError(task, e);
    }
}
