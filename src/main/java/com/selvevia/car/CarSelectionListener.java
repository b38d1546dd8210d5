/*
 * Callback invoked with a CarModelCatalog when a car is selected.
 */
package com.selvevia.car;

import com.parking.app.payment.cars.CarModelCatalog;

public interface CarSelectionListener {
    void onCarSelected(CarModelCatalog selectedModel);
}
