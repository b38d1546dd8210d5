/*
 * Static entry points for the registration add-car form 'registerAddCarForm'. Showing the form
 * records whether it is in registration mode and shows the auto-charge switch only when the
 * catalog allows it. Submitting goes through AddCarSkipTask, then AddCarAutoChargeTask, then
 * AddCarStoreRetryTask. The form flags 'carSelectIsInRegistration', 'carAddingWasSkipped' and
 * 'autoChargeSelected' can be saved to and restored from a SettingsStore, and resolveAddedCar
 * later turns the entered plate into a stored car unless adding was skipped.
 */
package com.b.a.car.registration;

import com.codename1.l.r;
import com.parking.app.ParkingController;
import com.app.payment.ConnectorUtils;
import com.parking.app.payment.cars.CarModelCatalog;
import com.parking.app.common.action.CheckedAction;
import com.selvevia.car.CarDetailsListener;
import com.selvevia.car.CarRegistrationFlow;
import com.selvevia.car.SelectedCar;
import com.b.a.car.registration.admin.AutoChargeSwitch;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.cache.SettingsStore;
import ee.brivono.framework.mobile.model.CarInfo;

/**
 * This class represents the add car form (during initial registration).
 */
public class RegistrationCarForm {

	public static LicensePlateField createAddCarEntry(ParkingController p, MobileApp app, CarModelCatalog config) {
		r addCarForm = app.getForm("registerAddCarForm");
		LicensePlateField licensePlateField = CarEntryHelper.createEntry(p, app, addCarForm, config);
		return licensePlateField;
	}
	
	/**
	 * The default switch position comes from 'EVCarIsAutoCharged' on the registration form, which
	 * AddCarAutoChargeTask writes; a missing value counts as off.
	 */
	public static void showAddCarForm(final ParkingController p, final MobileApp app, boolean isInRegistrationForm, final CarModelCatalog config) {
		Boolean autoChargeSelected = (Boolean) app.getForm("registerForm").e("EVCarIsAutoCharged");
		showAddCarFormWithAutoCharge(p, app, isInRegistrationForm, config, autoChargeSelected != null && autoChargeSelected.booleanValue());
	}

	public static void showAddCarFormWithAutoCharge(final ParkingController p, final MobileApp app, boolean isInRegistrationForm, final CarModelCatalog config, boolean autoChargeSelectedDefault) {
		final r scannerForm = app.getForm("registerAddCarForm");
		// This flag is set before isAutoChargeAllowed runs, because that check reads it back from
		// the same form.
		scannerForm.b("carSelectIsInRegistration", isInRegistrationForm ? Boolean.TRUE : Boolean.FALSE);
		// AddCarSkipTask and retryAddCar both branch on whether 'storeRetryTask' holds a task.
		scannerForm.b("storeRetryTask", (Object) null);

		boolean isChargeAllowed = isAutoChargeAllowed(p, app, config);
		if(isChargeAllowed){
			// The switch is created only when auto charge is allowed. Its status text comes from
			// ConnectorUtils.outputNameFor for the car that CarRegistrationFlow builds at that
			// moment.
			new AutoChargeSwitch(app, p, scannerForm, autoChargeSelectedDefault){
				@Override
				public String getAutoChargeStatus(){
					SelectedCar car = CarRegistrationFlow.buildSelectedCar(app);
					String country = ConnectorUtils.outputNameFor(p, car);
					return country;
				}
			};
		}
		AutoChargeSwitch.setOuterVisibility(app, p,  isChargeAllowed, scannerForm);
		scannerForm.J();
		p.showForm("registerAddCarForm");
	}

	/**
	 * True only when a selected car can be built, the form is in registration mode or a car
	 * session exists, and the catalog allows auto charge for that car's country code and id.
	 */
	static boolean isAutoChargeAllowed(ParkingController p, MobileApp app, CarModelCatalog config){
		SelectedCar car = CarRegistrationFlow.buildSelectedCar(app);
		if(car != null){
			Boolean addCarInRegistration = (Boolean) app.getForm("registerAddCarForm").e("carSelectIsInRegistration");
			boolean isChargeSessionCar = (addCarInRegistration != null && addCarInRegistration.booleanValue()) ||
					CarRegistrationFlow.hasCarSession(p);
			if(isChargeSessionCar){
				return config.isAutochargeAllowed(car.getCountryCode(), car.getCarId());
			}
		}
		return false;
	}

	/**
	 * Loads the catalog in a CheckedAction and, once that succeeds, shows the form in registration
	 * mode.
	 */
	public static void showAddCarFormLoading(final ParkingController p, final MobileApp app){
		p.runTask(new CheckedAction(p) {
			private CarModelCatalog config;

			@Override
			public void performAction() throws Exception {
				this.config = CarRegistrationFlow.loadCarModels(p); 
			}

			@Override
			public void onSuccess() {
				showAddCarForm(p, app, true, config);
			}
		});
	}

	public static void showAddCarFormNoSkip(ParkingController p, MobileApp app){
		showAddCarFormSkippable(p, app, true);
	}

	/**
	 * Passes skip = false: the plate is validated before AddCarAutoChargeTask runs.
	 */
	public static void startCarAutoCharge(ParkingController p, MobileApp app){
		showAddCarFormSkippable(p, app, false);
	}
	
	/**
	 * If a task is stored under 'storeRetryTask', the add-car flow is run again. Otherwise car
	 * selection is reopened with the form's registration-mode flag.
	 */
	public static void retryAddCar(ParkingController parkingController, MobileApp app) {
		r addCarForm = app.getForm("registerAddCarForm");
		Runnable storeRetryTask = (Runnable)addCarForm.e("storeRetryTask");
		if(storeRetryTask != null){
			showAddCarFormNoSkip(parkingController, app);
		}else{
			boolean isInRegistrationForm = isCarAdded(addCarForm);
			CarRegistrationFlow.showCarSelectionFor(parkingController, app, isInRegistrationForm);
		}
	}
	
	/**
	 * The skip flag set here is read later by resolveAddedCar and saveAddCarState.
	 */
	private static void showAddCarFormSkippable(final ParkingController p, final MobileApp app, final boolean skip){
		final r addCarForm = app.getForm("registerAddCarForm");
		addCarForm.b("carAddingWasSkipped", skip ? Boolean.TRUE: Boolean.FALSE);
		p.runOnFormThread(new AddCarSkipTask(skip, addCarForm, p, app));
	}

	/**
	 * When LicensePlateField.validate returns a message, that message is shown and the flow stops;
	 * null means the plate is valid.
	 */
	static boolean runAutoCharge(r form, ParkingController p) {
		String validationError = LicensePlateField.validate(p, form);
		if(validationError != null) {
			p.showInfoMessage(validationError, false);
			return false;
		}
		return true;
	}

	public static boolean isCarAdded(r f) {
		return CarRegistrationFlow.isCarSelectInRegistrationMode(f);
	}

	private static boolean wasCarAddingSkipped(r f) {
		Boolean addCarWasSkipped = (Boolean)f.e("carAddingWasSkipped");
		return addCarWasSkipped != null && addCarWasSkipped.booleanValue();
	}

	/**
	 * Returns null when adding was skipped. Otherwise the entered plate is sent to the car store,
	 * which can throw CarStoreException carrying a server message.
	 */
	public static CarInfo resolveAddedCar(MobileApp app, ParkingController p, SelectedCar selectedCar) throws Exception {
		r addCarForm = app.getForm("registerAddCarForm");
		boolean addCarWasSkipped = RegistrationCarForm.wasCarAddingSkipped(addCarForm);
		if (!addCarWasSkipped) {
			CarInfo car = CarEntryHelper.resolveCar(addCarForm, p);
			return car;
		}else{
			return null;
		}
	}

	/**
	 * Builds a fresh plate field before restoring its saved state, then puts back the three flags
	 * that saveAddCarState wrote under the 'addCarForm_' keys.
	 */
	public static void restoreAddCarState(ParkingController p, MobileApp app, SettingsStore ss, CarModelCatalog config) {
        r form = app.getForm("registerAddCarForm");
        LicensePlateField entry = createAddCarEntry(p, app, config);
        entry.restoreState(p, app, form, "addCarForm_carEntryField", ss);
        form.b("carSelectIsInRegistration", ss.getBoolean("addCarForm_carSelectIsInRegistration"));
        form.b("carAddingWasSkipped", ss.getBoolean("addCarForm_carAddingWasSkipped"));
        form.b("autoChargeSelected", ss.getBoolean("addCarForm_autoChargeSelected"));
    }

	/**
	 * The entry field is saved only if one exists. The flags and the current switch state are
	 * stored under the keys that restoreAddCarState reads.
	 */
	public static void saveAddCarState(MobileApp app, SettingsStore ss) {
		r form = app.getForm("registerAddCarForm");

		LicensePlateField field = (LicensePlateField) form.e("carEntryField");
		if(field != null){
			field.saveState(app, form, "addCarForm_carEntryField", ss);
		}

		boolean isCarAdded = isCarAdded(form);
		ss.setBoolean("addCarForm_carSelectIsInRegistration", isCarAdded);
		boolean carAddingWasSkipped = wasCarAddingSkipped(form);
		ss.setBoolean("addCarForm_carAddingWasSkipped", carAddingWasSkipped);

		boolean autoChargeSelected = AutoChargeSwitch.isAutoChargeOn(app, form);
		ss.setBoolean("addCarForm_autoChargeSelected", autoChargeSelected);
	}

	/**
	 * Returns true only for 'registerAddCarForm'. Once the car details resolve, the form is
	 * rebuilt with the saved 'autoChargeSelected' value as the switch default; a missing value
	 * counts as off.
	 */
	public static boolean handleAddCarAction(final ParkingController p, final MobileApp app, final String formName) {
        if("registerAddCarForm".equals(formName)) {
			CarRegistrationFlow.resolveCarSelection(p, app, new CarDetailsListener() {
				@Override
				public void onCarDetails(CarModelCatalog config, int carTypeItemNo, String country, String carSelectionId) {
					r form = app.getForm("registerAddCarForm");
					Boolean autoChargeSelected = (Boolean) form.e("autoChargeSelected");
					showAddCarFormWithAutoCharge(p, app, isCarAdded(form), config, autoChargeSelected != null && autoChargeSelected.booleanValue());
					p.showForm(formName);
				}
			});
            return true;
        }
        return false;
    }
}
