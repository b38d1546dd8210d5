package com.selvevia.car;

import ee.brivono.framework.mobile.upload.ChargeStatus;
import ee.brivono.framework.mobile.upload.Params;

/**
 * Car type and custom car model as uploaded to the server.
 */
public class CarSelection {

	private String carType;
	private String customCarModel;
	private ChargeStatus car;

	public CarSelection(String carType, String customCarModel, ChargeStatus car) {
		this.carType = carType;
		// A null custom model is stored as "", so the uploaded parameters never carry null for it.
		this.customCarModel = (customCarModel == null) ? "" : customCarModel;
		this.car = car;
	}

	/** The "define by default" selection. */
	public static CarSelection defaultSelection() {
		return new CarSelection("DefinedByDefaultCar", "", null);
	}

	public String getCarType() {
		return carType;
	}

	public String getCustomCarModel() {
		return customCarModel;
	}

	public ChargeStatus getCar() {
		return car;
	}

	/** Parameters uploaded to the server (without auto-charge status). */
	public Params toParams() {
		return new Params(
				new String[] { "CAR_TYPE", "CUSTOM_CAR_MODEL" },
				new String[] { carType, customCarModel });
	}

	/** Parameters uploaded to the server, optionally including auto-charge status. */
	public Params toParamsWithCar(boolean isAutoChargeEnabled) {
		// With auto-charge off, the AUTO_CHARGE key is left out entirely.
		if (!isAutoChargeEnabled) {
			return toParams();
		}
		// Without a charge status, notDetermined() is sent, so AUTO_CHARGE always has a value.
		ChargeStatus status = (car == null) ? ChargeStatus.notDetermined() : car;
		return new Params(
				new String[] { "CAR_TYPE", "CUSTOM_CAR_MODEL", "AUTO_CHARGE" },
				new String[] { carType, customCarModel, status.getName() });
	}
}
