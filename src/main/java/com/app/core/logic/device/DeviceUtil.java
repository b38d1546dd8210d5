/*
 * Asks the platform for the device country through the now-util connection, run against the cached
 * app instance, logging any failure and returning null.
 */
package com.app.core.logic.device;

import com.parking.app.ParkingController;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.StringUtil;

public class DeviceUtil {

	public static String getDeviceCountry() {
		try {
			return (String) ConnectionManager.openConnection("now-util:getDeviceCountry")
					.run2(StringUtil.cacheGet("appClassInstance"));
		} catch (Exception ex) {
			ParkingController.logError("now-util:getDeviceCountry", ex);
			return null;
		}
	}

}
