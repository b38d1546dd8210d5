/*
 * Registers a license plate through the server's 'car_store' operation. It then picks the matching
 * car from the returned account and updates the stored car state and the default car number.
 */
package com.b.a.car.registration;

import com.parking.app.ParkingController;
import com.parking.app.payment.car.CarStore;

import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.CarInfo;
import ee.brivono.framework.mobile.model.ServiceException;

import java.util.Hashtable;

public class CarStoreLoader {

	public static CarInfo loadCar(ParkingController p, CarLicenseInfo carLicenseInfo) throws Exception {
		String s = carLicenseInfo.getLicensePlate();
		Account2 aa;
		try{			
			Hashtable ht = p.getParams();
			String country = carLicenseInfo.getCountryCode();
			// Example: plate ABC123 with country EE sends 'carNo:ABC123\ncountry:EE'; without a
			// country only the carNo line is sent.
			ht.put("data", "carNo:" + s + (country != null ? "\ncountry:" + country: ""));
			aa = (Account2) p.requestOperationDefault("car_store", ht);
		}catch(ServiceException e){
			String eMessage = e.getMessage();
			// A non-empty server message becomes a CarStoreException; an empty or missing message
			// rethrows the original ServiceException.
			if(eMessage != null && eMessage.length() > 0){
				throw new CarStoreException(eMessage);
			}else{
				throw e;
			}
		}
		CarInfo res = findCarInStore(aa, s);
		CarStore.updateCarState(p, aa);
		if(res != null){
			CarStore.saveDefaultCarNo(p, res.name);
		}
		return findCarInStore(aa, s);
	}
	
	private static CarInfo findCarInStore(Account2 aa, String s) throws Exception {
		if(aa.carsList != null && aa.carsList.cars.size() > 0){
			for (int i = 0; i < aa.carsList.cars.size(); i++) {
				CarInfo ci = (CarInfo) aa.carsList.cars.elementAt(i);
				String ciName = ci.name;
				if(ciName != null && ciName.equals(s)){					
					return ci;
				}
			}
			// When no car is named exactly like the plate, the first car in the list is returned
			// instead.
			return (CarInfo) aa.carsList.cars.elementAt(0);
		}else{
			throw new Exception("Fatal error: car store failed badly");
		}
	}	
}
