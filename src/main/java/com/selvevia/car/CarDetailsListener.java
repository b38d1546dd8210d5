/*
 * Callback receiving a chosen car's catalog, model id, country code and custom model.
 */
package com.selvevia.car;

import com.parking.app.payment.cars.CarModelCatalog;

public interface CarDetailsListener {
    void onCarDetails(CarModelCatalog carModel, int carModelId, String countryCode, String customCarModel);
}
