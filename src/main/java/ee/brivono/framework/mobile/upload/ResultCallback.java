/*
 * Receives either a CustomFieldsData result or an Exception from an upload.
 */
package ee.brivono.framework.mobile.upload;

import ee.brivono.framework.mobile.vehicle.CustomFieldsData;

public interface ResultCallback {

    void onResult( CustomFieldsData result);

    void onError( Exception e);
}
