/*
 * Static helpers that build the display texts of a CarEntry row from a car record and a car-model
 * selection. Missing records map to null or empty strings, and catalog lookups fall back step by
 * step to raw values.
 */
package com.b.a.car.registration;

import com.parking.app.ParkingController;
import com.parking.app.payment.cars.CarModelCatalog;
import com.selvevia.car.SelectedCar;
import ee.brivono.framework.mobile.model.CarInfo;

public class CarTextUtil {
    public static boolean debugEnabled = false;

    /**
     * A null record gives null, but a record with a null name gives "", so callers can tell a
     * missing record from a nameless one.
     */
    public static String nameOf(CarInfo carRecord) {
    	if (carRecord==null) {
    		return null;
    	}
        String retval=carRecord.name;
        if (retval==null) {
            retval="";
    	}
    
        return retval;
    }

    /**
     * Returns "" only for a null record; a record's own null country passes through unchanged.
     */
    public static String codeOf(CarInfo carRecord) {
    	if (carRecord==null) {
    		return "";
    	}
        return carRecord.country;
    }

    /**
     * An unknown country code falls back to the code itself, e.g. "XY" with no catalog entry
     * yields "XY"; a null or empty code yields "".
     */
    public static String countryNameOf(CarModelCatalog carModelsConfig, CarInfo carRecord) {
        String retval="";
        if (carRecord==null) {
            return retval;
    	}
        
        String countryCode=carRecord.country;        
        if (countryCode!=null&&countryCode.length()>0) {
            retval=carModelsConfig.getCodeById(countryCode);
            if (retval==null)
                retval=countryCode;
        }
    
        return retval;
    }
    
    /**
     * Tries in order: the "carModelNotSpecified" text for an empty (not null) car id, the custom
     * model when the model type allows custom make and model, the catalog short name, then the raw
     * car id. A null selection or catalog yields "".
     */
    public static String carModelText(CarModelCatalog carModelsConfig, CarInfo carRecord, 
            SelectedCar carSelection, ParkingController controller) {
        String retval=null;
        if (carSelection!=null&&carModelsConfig!=null) {
        	if (carSelection.getCarId()!=null&&carSelection.getCarId().length()==0) {
        		return controller.resolve("carModelNotSpecified");
        	}        
            int modelIndex=carModelsConfig.findModelIndex(carSelection.getCarId());            
            boolean isCustomMakeAndModelAllowed=carModelsConfig.isCustomMakeAndModelAllowed(carModelsConfig.getModelType(modelIndex));
            retval=isCustomMakeAndModelAllowed ? carSelection.getCustomModel():null;
            if (retval==null||retval.length()==0) {
                retval=carModelsConfig.getModelShortName(controller, modelIndex);
            }
            if (retval==null||retval.length()==0) {
            	retval=carSelection.getCarId();
            } // if
        }
        
        if (retval==null) {
            retval="";
        }
        return retval;
    }
}
