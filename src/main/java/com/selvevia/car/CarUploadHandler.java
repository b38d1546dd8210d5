/*
 * Handler that CarLoadAction gives to PageLoader.loadPageAsync; its forward step uploads custom
 * fields asynchronously with the shared CarFormConfig mapper and the loader's app, reporting to
 * the handler it is given.
 */
package com.selvevia.car;

import com.parking.app.payment.binding.BindingManager;

import ee.brivono.framework.mobile.upload.DelegatingHandler;
import ee.brivono.framework.mobile.upload.ResultHandler;

class CarUploadHandler extends DelegatingHandler {

    final CarLoadAction action;

    CarUploadHandler(CarLoadAction action, ResultHandler handler) {
        super(handler);
        this.action = action;
    }

    @Override
    public void forward(ResultHandler handler) {
        BindingManager.uploadCustomFieldsAsync(action.loader.app, CarFormConfig.getInstance().getFieldMapper(), handler);
    }
}
