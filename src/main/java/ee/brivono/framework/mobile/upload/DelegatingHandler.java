/*
 * ResultHandler that wraps another handler. A result triggers forward with the wrapped handler,
 * leaving subclasses to decide what to pass on, while errors go straight through.
 */
package ee.brivono.framework.mobile.upload;

import ee.brivono.framework.mobile.vehicle.CustomFieldsData;

public abstract class DelegatingHandler implements ResultHandler {

    private ResultHandler delegate;

    public DelegatingHandler( ResultHandler delegate) {

        this.delegate = delegate;
    }

    @Override
    public void onResult(CustomFieldsData result) {

        forward( delegate);
    }

    public abstract void forward( ResultHandler delegate);

    @Override
    public void onError(Exception e) {

        delegate.onError( e);
    }
}
