/*
 * Links SelectedCar to server traffic. saveSelection converts the selection and uploads only
 * CAR_TYPE and CUSTOM_CAR_MODEL asynchronously. applyServerResponse parses the response's car type
 * back into a SelectedCar and passes it and the data map to a ResponseBuilder.
 */
package com.selvevia.car;

import com.parking.app.ParkingController;
import com.parking.app.payment.binding.BindingManager;
import com.b.a.ticket.ResponseBuilder;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.vehicle.CustomFieldsData;
import ee.brivono.framework.mobile.upload.ResultHandler;

public class CarSelectionHelper {
	public static void saveSelection(SelectedCar selection, ParkingController controller, ResultHandler resultHandler) throws Exception {
		CarSelection carSelection = selection.toSelection();
		BindingManager.uploadCustomFieldsAsync(controller, carSelection.toParams(), resultHandler);
	}

	/**
	 * Passes the selected car and the data map of a server response ({@link CustomFieldsData})
	 * on to the result builder.
	 */
	public static void applyServerResponse(CustomFieldsData data, ResponseBuilder resultBuilder) {
				SelectedCar car = null;
				// A parse failure is logged and leaves car null, so the data map is still passed
				// on and only setSession is skipped.
				try {
					String carType = data.getCarType();
					if (carType != null) {
						car = SelectedCar.parse(carType, true, data.getCustomCarModel(), data.getAutoCharge());
					}
				}  catch (Exception t) {
					ParkingController.logError("getSelectedCarFromServerResponse", t);
				} // catch
						
				MapStore dataMap = data.getDataMap();
				if (dataMap != null) {
					resultBuilder.setListener(dataMap);
				}
				if (car != null) {
					resultBuilder.setSession(car);
				}
	}

}
