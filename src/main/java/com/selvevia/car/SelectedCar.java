/*
 * Car choice that round-trips with server CAR_TYPE strings: parse splits "modelId_suffix" into an
 * instance, and toSelection joins the id and display country code again into a CarSelection.
 * Country codes are filtered through ConnectorUtils on the way in and converted for display on the
 * way out. correctCarModel turns a model whose outlet country differs from the stored one into an
 * "Other" selection.
 */
package com.selvevia.car;

import com.parking.app.ParkingController;
import com.app.payment.ConnectorUtils;
import com.parking.app.payment.cars.CarModelCatalog;
import ee.brivono.framework.mobile.upload.ChargeStatus;

/**
 * Holds the user's current car selection: a car model id, a country code and a
 * custom model. The car id may also be "DefinedByDefaultCar" or
 * "DontWantToSelectCar".
 */
public class SelectedCar {
    private String carId;
    private String countryCode;
    private String customModel;
    /**
     * Derived once from carId in the constructor.
     */
    private boolean dontWantToSelect;
    private ChargeStatus car;

    public SelectedCar() {
        this("DontWantToSelectCar");
    }

    private SelectedCar(String carId) {
        this(carId, null, null, null);
    }

    public SelectedCar(String carId, String countryCode, String customModel, ChargeStatus car) {
        this.carId=carId;
        this.dontWantToSelect="DontWantToSelectCar".equals(carId);
        // An unsupported or null country code is stored as null.
        countryCode=countryCode!=null&&ConnectorUtils.isSupportedType(countryCode)?countryCode:null;
        this.countryCode=countryCode;
        this.customModel=customModel;
        this.car=car;
    }

    public ChargeStatus getCar() {
        return car;
    }

    public void setCar(ChargeStatus car) {
        this.car = car;
    }

    /**
     * E.g. id "M1" gives carType "M1_" plus the display country code. A custom model is sent only
     * for "Other"; otherwise null, which CarSelection stores as "".
     */
    public CarSelection toSelection() {
        if (dontWantToSelect)
            return new CarSelection("DontWantToSelectCar", null, null);
        else
            return new CarSelection(carId+"_"+getCountryCode(), "Other".equals(carId)?customModel:null, car);
    }

    public String getCustomModel() {
        return customModel;
    }

    public String getCountryCode() {
    	return ConnectorUtils.toDisplayConnector(countryCode);
    }

    public boolean isDontWantToSelect() {
        return dontWantToSelect;
    }

    public boolean isDefaultCar() {
        return carId != null && "DefinedByDefaultCar".equals(carId);
    }

    public static SelectedCar defaultCar() {
        return new SelectedCar("DefinedByDefaultCar");
    }

    public String getCarId() {
        return carId;
    }

	public String getCountryCodeValue() {
		return countryCode;
	}

    /**
     * Parses a car type of the form modelId_countryCode into a SelectedCar.
     */
    public static SelectedCar parse(String carType, boolean normalizeConnector, 
    		String customModel, ChargeStatus car) {
        return parseWithEmpty(carType, normalizeConnector, customModel, car, false);
    }

    /**
     * Text before the first underscore is the model id, e.g. "M1_..." gives "M1". A string without
     * an underscore, or one starting with one, gives null, as does a null suffix.
     * "DontWantToSelectCar" gives the no-selection instance. parse passes allowEmptyCarId false.
     */
    public static SelectedCar parseWithEmpty(String carType, boolean normalizeConnector, String customModel, ChargeStatus car, boolean 
    		allowEmptyCarId) {
        if ((carType != null && carType.length() > 0)) {
            if ("DontWantToSelectCar".equals(carType)) {
                return new SelectedCar();
            }
            int indexUnderscore = carType.indexOf('_');
            if (indexUnderscore > 0) {
                String carModelId = carType.substring(0, indexUnderscore);
                String countryCode = CarRegistrationFlow.extractCarSuffix(carType);
                if (countryCode != null) {
                    if (normalizeConnector) {
                    	countryCode = ConnectorUtils.normalizeCode(countryCode);
                    }
                    return new SelectedCar(carModelId, countryCode, customModel, car);
                }
            }
        } else if (allowEmptyCarId) {
            // Reached for null or empty input; only "" with allowEmptyCarId yields an instance,
            // with carId "".
            if (carType != null && carType.length() == 0) {
            	return new SelectedCar("", null, customModel, car);
            }
        }
        return null;
    }
    

    /**
     * Null and "don't want" selections, and models without a type or outlet, come back unchanged.
     * A mismatch yields a new "Other" selection with the stored country, no custom model and the
     * same charge status; otherwise the same instance is returned.
     */
    public static SelectedCar correctCarModel(ParkingController controller, CarModelCatalog carModelsConfig, SelectedCar carModel) {
        if (carModel!=null&&!carModel.isDontWantToSelect()) {
        	int modelIndex=carModelsConfig.findModelIndex(carModel.getCarId());
			String modelType=carModelsConfig.getModelType(modelIndex);
			if (modelType!=null) {
				String outlet=carModelsConfig.getOutlet(modelType);
				if (outlet!=null) {
					String countryCode=ConnectorUtils.buildOutputEntry(controller, outlet).getCountryCode();
					// Compares with the raw stored code, not its display form.
					if (countryCode!=null&&!countryCode.equals(carModel.getCountryCodeValue())) {
						carModel=new SelectedCar("Other", carModel.getCountryCodeValue(), null, carModel.getCar());
					}
				}
			}
        }
        return carModel;
    }	
}
