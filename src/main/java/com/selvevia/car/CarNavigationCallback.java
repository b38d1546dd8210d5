/*
 * Task callback used by finishCarSelection when car selection ends outside registration. The
 * background step only posts a car load to the form thread, so completion arrives later through
 * CarNavigationResultHandler, not through onSuccess. That handler ends the flow by calling
 * finishNavigation or handleError.
 */
package com.selvevia.car;

import com.parking.app.ParkingController;

import ee.brivono.framework.mobile.MobileApp;

final class CarNavigationCallback implements MobileApp.TaskCallback {

    final ParkingController app;
    final MobileApp mobile;

    CarNavigationCallback(ParkingController app, MobileApp mobile) {
        this.app = app;
        this.mobile = mobile;
    }

    @Override
    public void onStart(MobileApp.CancellableTask task, Object data) {
        app.showLoading(mobile.getPlatformForm());
    }

    @Override
    public void doInBackground(MobileApp.CancellableTask task, Object data) throws Exception {
        // The plan flag from hasCarSession becomes the load's forceCheck value.
        CarRegistrationFlow.startCarLoad(app, mobile,
                new CarNavigationResultHandler(this, task), CarRegistrationFlow.hasCarSession(app));
    }

    @Override
    public void onSuccess(MobileApp.CancellableTask task, Object data) {
    }

    @Override
    public void onError(MobileApp.CancellableTask task, Object data, Exception e) {
        handleError(task, e);
    }

    /**
     * Loading is stopped first; the navigation refresh is then posted to the form thread.
     */
    final void finishNavigation() {
        app.stopLoading();
        app.runOnFormThread(new Runnable() {
            @Override
            public void run() {
                app.navigateRefreshChecked(false, false, true);
            }
        });
    }

    /**
     * Shared by the task's own onError and by the result handler, so both failure routes stop
     * loading before reporting.
     */
    void handleError(MobileApp.CancellableTask task, Exception e) {
        app.stopLoading();
        app.handleError(task, e);
    }
}
