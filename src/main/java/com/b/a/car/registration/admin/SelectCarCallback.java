/*
 * Upload callback for SelectCarTask: a result calls the task's finish(), and an error goes to the
 * controller's handleFailure.
 */
package com.b.a.car.registration.admin;

import ee.brivono.framework.mobile.vehicle.CustomFieldsData;
import ee.brivono.framework.mobile.upload.ResultHandler;

class SelectCarCallback implements ResultHandler {
    final SelectCarTask this$0;

    SelectCarCallback(final SelectCarTask task) {
        this.this$0 = task;
    }

    @Override
    public void onResult(CustomFieldsData data) {
        this$0.finish();
    }

    @Override
    public void onError(final Exception e) {
        this$0.this$0.val$ctrl.handleFailure(e);
    }

}
