/*
 * Receives either a CustomFieldsData result or an Exception; it has the same shape as
 * ResultCallback.
 */
package ee.brivono.framework.mobile.upload;

import ee.brivono.framework.mobile.vehicle.CustomFieldsData;

public interface ResultHandler {

    void onResult( CustomFieldsData result);

    void onError( Exception e);
}
