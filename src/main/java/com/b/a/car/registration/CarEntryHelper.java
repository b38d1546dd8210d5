/*
 * Places a LicensePlateField in a form's 'carModelEntryPanel' and later reads the chosen plate
 * back through the 'carEntryField' key. resolveCar turns that choice into a stored CarInfo via
 * CarStoreLoader, so createEntry must have run on the same form first.
 */
package com.b.a.car.registration;

import com.codename1.l.k;
import com.codename1.l.r;
import com.parking.app.ParkingController;
import com.parking.app.payment.cars.CarModelCatalog;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.model.CarInfo;

public class CarEntryHelper {

	public static LicensePlateField createEntry(ParkingController p, MobileApp app, r f, CarModelCatalog config) {
		k panel = app.findContainer("carModelEntryPanel", f);
		panel.I();
		LicensePlateField entry = new LicensePlateField(p, app, f, config);
		panel.p(entry);
		f.b("carEntryField", (Object) entry);
		return entry;
	}

	public static CarInfo resolveCar(r form, ParkingController parkingController) throws Exception {
		CarLicenseInfo info = getCarLicenseInfo(form);
		// Null means the form has no entry field or no car is selected in it.
		if (info != null) {
			CarInfo carInfo = CarStoreLoader.loadCar(parkingController, info);
			if(carInfo != null){
				return carInfo;
			}
		}
		return null;
	}
	
	public static CarLicenseInfo getCarLicenseInfo(r f) {
		LicensePlateField entryField = getEntryField(f);
		if(entryField != null){
			return entryField.getSelectedCar();
		}else{
			return null;
		}
	}

	private static LicensePlateField getEntryField(r f) {
		LicensePlateField entryField = (LicensePlateField) f.e("carEntryField");
		// A missing field is only logged, and callers then get null.
		if(entryField == null){
			StringUtil.printMessage("strange: entryField == null");
		}
		return entryField;
	}

}
