/*
 * Forwards a key/value setting to the controller's postProperty and logs any exception instead of
 * throwing it.
 */
package com.parking.app;

public class AppConfigWriter {
	private ParkingController app;

	public AppConfigWriter(ParkingController app) {
		this.app = app;
	}

	public void setAppConfig(String key, String value) {
		try {
			app.postProperty(key, value);
		} catch (Exception ex) {
			ParkingController.logError("setAppConfig: " + key, ex);
		}
	}
}
