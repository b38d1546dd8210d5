/*
 * Builds a custom fields record from the selected car session, a user id and a timestamp. build
 * copes with a missing session or selection by passing nulls through. When no car is known, it
 * substitutes a not-determined charge status before reading its name.
 */
package com.b.a.ticket;

import com.selvevia.car.CarSelection;
import com.selvevia.car.SelectedCar;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.upload.ChargeStatus;
import ee.brivono.framework.mobile.vehicle.CustomFieldsData;
import ee.brivono.framework.mobile.vehicle.CustomFieldsRecord;

public class ResponseBuilder {
    private SelectedCar session;
    private String userId;
    private long timestamp;
    private MapStore listener;

    public CustomFieldsRecord build() {
        // With no session, selected is null, so the car type and custom model become null and the
        // status falls back to not determined.
        CarSelection selected = session != null ? session.toSelection() : null;
        ChargeStatus car = selected != null ? selected.getCar() : null;
        if (car == null) {
            car = ChargeStatus.notDetermined();
        }
        return new CustomFieldsRecord(new CustomFieldsData(
                selected != null ? selected.getCarType() : null,
                userId,
                selected != null && selected.getCustomCarModel() != null ? selected.getCustomCarModel() : null,
                car.getName()
        ), timestamp);
    }

    public MapStore getListener() {
        return listener;
    }

    public void setListener(MapStore listener) {
        this.listener = listener;
    }

    /**
     * Defaults to 0 until set. build uses whatever value is current when it is called.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public SelectedCar getSession() {
        return session;
    }

    public void setSession(SelectedCar session) {
        this.session = session;
    }
}
