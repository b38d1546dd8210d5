package com.b.a.car.registration;

import com.parking.app.ParkingController;
import com.parking.app.payment.cars.CarModelCatalog;
import com.selvevia.car.SelectedCar;
import ee.brivono.framework.mobile.model.CarInfo;

import java.util.Vector;

/**
 * One car row of the registration/edit forms: display texts derived from the
 * car record and the selected car model.
 */
public class CarEntry {
    /** Display text of the car model. */
    private String carName;
    /** Country name for the record's country code; empty without a record. */
    private String carCode;
    /** Country code of the record; empty without a record. */
    private String carCountry;
    /** Name of the record; {@code null} without a record. */
    private String carModel;
    /** The car record; {@code null} for rows without one. */
    private CarInfo carRecord;
    /** The selected car model. */
    private SelectedCar carSelection;
    private boolean isSelected;
    private boolean isValid;

    /**
     * Display texts are computed once here and do not follow later changes to the record.
     */
    public CarEntry(ParkingController controller, CarInfo carRecord, SelectedCar carSelection, 
    		CarModelCatalog carModelsConfig, boolean isSelected, boolean isValid) {
        this.carName=CarTextUtil.carModelText(carModelsConfig, carRecord, carSelection, controller);
        this.carCode=CarTextUtil.countryNameOf(carModelsConfig, carRecord);
        this.carCountry=CarTextUtil.codeOf(carRecord);
        this.carModel=CarTextUtil.nameOf(carRecord);
        this.carRecord=carRecord;        
        this.carSelection=carSelection;
        this.isSelected=isSelected;
        this.isValid=isValid;
    }

    public boolean isValid() {
        return isValid;
    }

    public String getCarCountry() {
        return this.carCountry;
    }


    /**
     * Collects the selected cars of all rows except {@code selRow} that have no car
     * record and a selection other than "don't want to select".
     */
    public static Vector collectCarSelections(Vector carEntries, int selRow) {
        Vector turn = new Vector();
        for (int i=0; i<carEntries.size(); i++) {
            CarEntry item=(CarEntry)carEntries.elementAt(i);
            if (i==selRow)
                continue;
            // Rows with a record are skipped. Null selections are skipped too, and the result may
            // be empty but is never null.
            if (!item.hasRecord()) {
                SelectedCar ce=item.getCarSelection();
                if (ce == null || ce.isDontWantToSelect())
                	continue;
                turn.addElement(ce);
            } // if
        } // for
        return turn;
    }

    public boolean isSelectedFlag() {
        return isSelected;
    }

    public SelectedCar getCarSelection() {
        return carSelection;
    }

    public boolean hasRecord() {
        return carRecord!=null;
    }    
    
    /**
     * Returns the record's name field, or null without a record.
     */
    public String getRecordCode() {
    	return (carRecord != null ? carRecord.name : null);
    }
    
    public String getSelectionCode() {
    	return (carSelection != null ? carSelection.getCustomModel() : null);
    }
    
    public String getName() {
    	return carName;
    }

    public String getCode() {
    	return carCode;
    } // getCode

    public String getModel() {
    	return carModel;
    }    

    @Override
    public String toString() {
        // List widgets show the car name.
        return getName();
    } // toString
}
