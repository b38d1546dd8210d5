/*
 * Builds and refreshes the admin car form 'adminCarForm' for adding or editing a car.
 * openAddCarForm and openEditCarForm load the car model catalog in a CheckedAction and then call
 * buildCarForm. buildCarForm stores the opening values on the form, sets up the plate field and
 * auto-charge switch when charging is available, and fills the model combo. populateCarCombo and
 * refreshCarSelection keep the combo, the custom make/model panel and the switch visibility in
 * step. Later checks read the catalog back from 'evcAppConfig', so buildCarForm has to run before
 * they do.
 */
package com.b.a.car.registration.admin;

import com.codename1.l.aj;
import com.codename1.l.h_2;
import com.codename1.l.r;
import com.parking.app.ParkingController;
import com.parking.app.SubscriptionFormBuilder;
import com.app.payment.ConnectorUtils;
import com.parking.app.payment.binding.BindingResult;
import com.app.cache.page.PageLoader;
import com.parking.app.payment.cars.CarModelCatalog;
import com.parking.app.common.action.CheckedAction;
import com.b.a.g.form.FormBuilder;
import com.selvevia.car.CarRegistrationFlow;
import com.selvevia.car.NamedCar;
import com.selvevia.car.SelectedCar;
import com.b.a.car.registration.CarEntry;
import com.b.a.car.registration.CarEntryHelper;
import com.b.a.car.registration.CarLicenseInfo;
import com.b.a.car.registration.CarTextUtil;
import com.b.a.car.registration.CountryDropdown;
import com.b.a.car.registration.LicensePlateField;
import com.b.a.ticket.PagedItems;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.net.SelectionItem;
import ee.brivono.framework.mobile.upload.ChargeStatus;

import java.util.Hashtable;
import java.util.Vector;

public class CarFormController {

	/**
	 * When adding a car, the task also loads the pages result, which supplies the existing cars
	 * and meta. The session car is preselected only when the plan flag is on and debug mode is
	 * off.
	 */
	public static void openAddCarForm(final ParkingController p, final MobileApp app, final boolean moveToVerifyCarOnClose) {		
		p.runTask(new CheckedAction(p) {
			private CarModelCatalog config;
			private SelectedCar openedCar;
			private BindingResult carStore;

			@Override
			public void performAction() throws Exception {
				this.config = CarRegistrationFlow.loadCarModels(p);
				carStore = PageLoader.loadPages(config, p, null);
				if (CarTextUtil.debugEnabled || ! SubscriptionFormBuilder.isPlanFlagEnabled(p)) {
					openedCar = null;
				}else{
					openedCar = CarRegistrationFlow.getCarFromSession(p);
				}
			}
			
			@Override
			public void onSuccess() {
				Vector cars = carStore.getCars();
				final String customModel = openedCar == null ? null : openedCar.getCustomModel();
				// The index -1 matches no entry, so every existing car goes into the other-plates
				// table and the other-selections list.
				buildCarForm(app, p, config, false, null, CountryDropdown.resolveCountry(config, p), openedCar, customModel, buildOtherPlatesTable(cars, -1), moveToVerifyCarOnClose, CarEntry.collectCarSelections(cars, -1), carStore.getMeta(), false);
			}} );
	}

	/**
	 * The edited entry is read before the task starts, so editedItemNo must be a valid index into
	 * carEntries. That entry is left out of the other-plates table and out of the other
	 * selections.
	 */
	public static void openEditCarForm(final ParkingController p, final MobileApp app, final Vector carEntries, final int editedItemNo, final MapStore putCarResponse) {
		final CarEntry entry = (CarEntry) carEntries.elementAt(editedItemNo);
		final String editedLicensePlateValue = entry.getModel();
		final SelectedCar carSelection = entry.getCarSelection();
		final String customModel = entry.getSelectionCode();
		final Hashtable otherLicensePlates = buildOtherPlatesTable(carEntries, editedItemNo);

		p.runTask(new CheckedAction(p) {
			private CarModelCatalog config;

			@Override
			public void performAction() throws Exception {
				this.config = CarRegistrationFlow.loadCarModels(p);
			}

			@Override
			public void onSuccess() {
				String openedLicensePlateCountryCode;
				// An entry with a record keeps its own country; otherwise the default from
				// CountryDropdown is used.
				if(entry.hasRecord()){
					openedLicensePlateCountryCode = entry.getCarCountry();
				}else{
					openedLicensePlateCountryCode = CountryDropdown.resolveCountry(config, p);
				}
				// carWasPaired comes from entry.isValid(). isOpenedCarUnchanged relies on it later
				// to keep the switch shown.
				buildCarForm(app, p, config, true, editedLicensePlateValue, openedLicensePlateCountryCode, carSelection, customModel, otherLicensePlates, false, CarEntry.collectCarSelections(carEntries, editedItemNo), putCarResponse, entry.isValid());
			}
		});
	}

	/**
	 * Collects the record code of each entry except editCarNo, using the code as both key and
	 * value; entries without a record or with a null code are skipped. Example: codes A, B, C with
	 * editCarNo 1 give {A, C}.
	 */
	private static Hashtable buildOtherPlatesTable(Vector carEntries, int editCarNo) {
		Hashtable otherLicensePlates = new Hashtable();
		for (int i = 0; i < carEntries.size(); i++) {
			if(i == editCarNo){
				continue;
			}
			CarEntry ce = (CarEntry) carEntries.elementAt(i);
			if(ce.hasRecord()){
				String key = ce.getRecordCode();
				if(key != null){
					otherLicensePlates.put(key, key);
				}
			}
		}
		return otherLicensePlates;
	}

	private static void buildCarForm(final MobileApp app, final ParkingController p, final CarModelCatalog config, final boolean isOldLicensePlate, final String licensePlate, String licensePlateCountryCode, SelectedCar carSelection, String customModel,
			Hashtable otherLicensePlates, boolean moveToVerifyCarOnClose, Vector otherCarSelections, MapStore putCarResponse, boolean carWasPaired) {
		final r form = app.getForm("adminCarForm");
		// These values are read back later: 'evcAppConfig' by getAppConfig, and the opened plate,
		// country, model and pairing flag by isOpenedCarUnchanged.
		form.b("cameFromVerifyForm", moveToVerifyCarOnClose ? Boolean.TRUE : Boolean.FALSE);
		form.b("evcAppConfig", config);
		form.b("openedLicensePlate", licensePlate);
		form.b("openedLicensePlateCountryCode", licensePlateCountryCode);
		form.b("openedEVCar", carSelection);
		form.b("lastPhoneMetaGetFullResponse", putCarResponse);
		form.b("carWasPairedOnOpen", carWasPaired ? Boolean.TRUE : Boolean.FALSE);
		String carWasPairedModelOnOpen = carSelection == null ? null : carSelection.getCarId();
		form.b("carWasPairedModelOnOpen", carWasPairedModelOnOpen);

		form.b("otherCarModelItems", otherCarSelections);

		String title = p.resolve(isOldLicensePlate ? "editVehicleTitle" : "addVehicleTitle");
		FormBuilder.setTitle(form, title, app);

		// Charging is available only outside debug mode and with the plan flag on; the plate label
		// and entry panel follow this value.
		final boolean isChargingEnabled = isAutoChargeAvailable(p);
		p.setComponentVisible(isChargingEnabled, app.findTable("licensePlateLabel", form));
		p.setComponentVisible(isChargingEnabled, app.findContainer("carModelEntryPanel", form));

		if (isChargingEnabled) {
			LicensePlateField entry = CarEntryHelper.createEntry(p, app, form, config);
			// Every plate change runs refreshCarSelection again without taking focus.
			entry.bindListener(new com.codename1.l.b.b_2() {
				@Override
				public void a(com.codename1.l.b.a_2 evt) {
					refreshCarSelection(form, p, app, false);
				}
			});
			entry.applyState(p, app, form, licensePlate, licensePlateCountryCode);

			form.b("otherLicensePlates", otherLicensePlates);
			
			// The switch starts on only when the opened selection has a car status reporting
			// activated. 'origAutoChargeValue' keeps that status object, which may be null.
			boolean isCarAutoCharged = false;
			ChargeStatus car = null;
			if(carSelection != null){
				car = carSelection.getCar();
				if(car != null){
					isCarAutoCharged = car.isActivated(); 
				}
			}
			form.b("origAutoChargeValue", car);
			
			new AutoChargeSwitch(app, p, form, isCarAutoCharged){
				
					@Override
					public String getAutoChargeStatus(){
						NamedCar selectedCar = getAdminSelectedCar(app);
						String country = ConnectorUtils.outputNameFor(p, selectedCar);
						return country;
					}
			    };
		} else {
			p.hideComponent(app.findContainer("otherCountryCodeEntry", form));
			p.hideComponent(app.findContainer("onOffSwitchContainerOuter", form));
		}
		
		if(CarTextUtil.debugEnabled){
			p.hideComponent(app.findContainer("carModelEntryPanel", form));
			p.hideComponent(app.findTable("licensePlateLabel", form));
		}

		// A false result means nothing is selected, or the model needs a custom make and model
		// that is missing; either case sets 'mustOpenCarSelectOnOpen' to true.
		boolean selectedCarAllowed = populateCarCombo(config, form, p, app, carSelection, customModel);
		aj carModelField = app.findSpinner("carModelField", form);
		carModelField.b(customModel != null ? customModel : "");		
		form.b("mustOpenCarSelectOnOpen", selectedCarAllowed ? Boolean.FALSE : Boolean.TRUE);

		form.J();
		
		p.showForm("adminCarForm");
	}

	private static NamedCar getAdminSelectedCar(MobileApp app) {
		h_2 carSelectCombo = app.findComboBox("carSelectCombo", app.getForm("adminCarForm"));
		Object selectedItem = carSelectCombo.H();
		return selectedItem != null && selectedItem instanceof NamedCar ? (NamedCar) selectedItem : null;
	}

	/**
	 * Acts only when the current selection has no country code value or is 'Hybrid'. It then
	 * rebuilds the combo from a SelectedCar made of that model id and the given country.
	 */
	public static void onCarSelected(CarModelCatalog config, String country, ParkingController p) {
		MobileApp app = p.getTranslationManager();
		if(app != null){
			r form = app.getForm("adminCarForm");
			NamedCar existing = getSelectedCar(form, app);
			if(existing != null){
				if(existing.getCountryCodeValue() == null || "Hybrid".equals(existing.getCarId())){
					SelectedCar selectedCar = new SelectedCar(existing.getCarId(), country, null, null);
					populateCarCombo(config, form, p, app, selectedCar, null);
					refreshCarSelection(form, p, app, false);
				}
			}
		}
	}

	/**
	 * Rebuilds the combo with a hint first, followed by entries for each visible catalog model
	 * whose id and type are both non-null. Returns whether the resulting selection is complete.
	 */
	private static boolean populateCarCombo(CarModelCatalog config, final r form,
			final ParkingController p, MobileApp app, SelectedCar carSelection, String customModel) {
		h_2 carSelectCombo = app.findComboBox("carSelectCombo", form);
		
		// The model is corrected first, so the preselected index passed to buildModelChoices comes
		// from the corrected id.
		carSelection = SelectedCar.correctCarModel(p, config, carSelection);
		
		com.codename1.l.e.g comboModel = new com.codename1.l.e.d<>();
		comboModel.a(p.resolve("hint_adminCarForm_carSelectCombo"));
		PagedItems visibleCarOptions = config.buildModelChoices(p, carSelection != null ? carSelection.getCarId() : null, false, true);
		int selectedItemNo = visibleCarOptions.getSelectedIndex();

		Vector items = visibleCarOptions.getItems();
		for (int i = 0; i < items.size(); i++) {
			SelectionItem modelItem = (SelectionItem) items.elementAt(i);
			int itemNo = modelItem.getId(); 
			String carModelCode = config.getModelId(itemNo);
			String type = config.getModelType(itemNo);
			
			if(carModelCode != null && type != null){
				// 'DontWantToSelectCar' is added as one plain entry with no country and is never
				// expanded into variants.
				if("DontWantToSelectCar".equals(carModelCode)){
					String carModelName = modelItem.getLabel();
					comboModel.a(new NamedCar(carModelName, carModelCode, null, false));
					if(itemNo == selectedItemNo){
						int dontSelectCarItemNo = comboModel.a() - 1;
						comboModel.c(dontSelectCarItemNo);
					}
					continue;
				}
				
				// A model whose type has an outlet gets one auto-charge entry carrying the
				// outlet's code; the other models are expanded by addCarOptions.
				String autoChargeOutlet = config.getOutlet(type);
				String autoChargeCountry;
				if(autoChargeOutlet != null){
					autoChargeCountry = ConnectorUtils.buildOutputEntry(p, autoChargeOutlet).getCode();
				}else{
					autoChargeCountry = null;
				}

				if(autoChargeCountry == null){
					// 'Hybrid' without an outlet gets only the variant that matches the selection,
					// and only when it is the selected item, followed by one plain Hybrid entry.
					// Other models get one entry for each supported type.
					if("Hybrid".equals(carModelCode)){
						if(selectedItemNo == itemNo){
							addCarOptions(p, modelItem, comboModel, carModelCode, selectedItemNo, itemNo, carSelection, true);
						}
						comboModel.a(new NamedCar(modelItem.getLabel(), carModelCode, null, false));
					}else{
						addCarOptions(p, modelItem, comboModel, carModelCode, selectedItemNo, itemNo, carSelection, false);
					}
				}else{
					NamedCar namedCar = new NamedCar(modelItem.getLabel(), carModelCode, autoChargeCountry, true);
					comboModel.a(namedCar);
					if(itemNo == selectedItemNo){
						comboModel.c(comboModel.a() - 1);
					}
				}
			}
		}
		
		carSelectCombo.a(comboModel);
		refreshCarSelection(form, p, app, false);

		Object selectedItem = carSelectCombo.H();
		if(selectedItem != null && selectedItem instanceof NamedCar){
			NamedCar selectedCar = (NamedCar) selectedItem;
			String selectedCode = selectedCar.getCarId();
			// A selection without a model id counts as complete. A model that needs a custom make
			// and model is complete only when customModel has non-blank text; for example, '  '
			// gives false.
			if(selectedCode == null){
				return true;
			}else{
				int modelIndex = config.findModelIndex(selectedCode);
				String type = config.getModelType(modelIndex);
				if(config.isCustomMakeAndModelAllowed(type)){
					if(customModel != null && customModel.trim().length() != 0){
						return true;
					}else{
						return false;
					}
				}else{
					return true;
				}
			}
		}else{
			return false;
		}
	}
	
	private static NamedCar getSelectedCar(r form, MobileApp app){
		h_2 carSelectCombo = app.findComboBox("carSelectCombo", form);
		Object selectedItem = carSelectCombo.H();
		if(selectedItem != null && selectedItem instanceof NamedCar){
			NamedCar selectedCar = (NamedCar) selectedItem;
			return selectedCar;
		}else{
			return null;
		}
	}
	
	/**
	 * Shows the custom make/model panel when the selected model allows it. Shows the switch when
	 * auto charge is allowed or the paired car from opening is unchanged. Returns the selection
	 * only if it has a country code.
	 */
	private static SelectedCar refreshCarSelection(r form, ParkingController p, 
			MobileApp app, boolean grabFocus) {
		NamedCar selectedCar = getSelectedCar(form, app);
		boolean carSelectionIsComplete;
		boolean isApiAutoChargeAllowed;
		NamedCar autoChargeCar = null;
		if(selectedCar != null){
			carSelectionIsComplete = isCustomModelAllowed(form, selectedCar);
			isApiAutoChargeAllowed = isAutoChargeAllowedFor(p, form, selectedCar);
			if(selectedCar.getCountryCode() != null){
				autoChargeCar = selectedCar;
			}
		}else{
			carSelectionIsComplete = false;
			isApiAutoChargeAllowed = false;
		}
		// A car that was paired when the form opened, and still has the same plate, country and
		// model, keeps the switch visible even when the catalog check fails.
		if(!isApiAutoChargeAllowed && isOpenedCarUnchanged(form, app)){
			isApiAutoChargeAllowed = true;
		}
		p.setComponentVisible(carSelectionIsComplete, app.findContainer("otherMakeModelEntry", form));		
		// When charging is unavailable, the switch visibility is left as buildCarForm set it.
		if (isAutoChargeAvailable(p)) {
			AutoChargeSwitch.setOuterVisibility(app, p, isApiAutoChargeAllowed, form);	
		}
		form.J();
		
		if(carSelectionIsComplete && grabFocus){
			aj carModelField = app.findSpinner("carModelField", form);
			// Focus handling applies only when grabFocus is set and the model field is empty.
			if(carModelField.v().length() == 0){
				ParkingController.requestRating(carModelField);
			}
		}

		return autoChargeCar;
	}

	/**
	 * True only when every opened value is present and equals the current one: plate and country
	 * from the plate field, model id from the combo. Any null along the way gives false.
	 */
	private static boolean isOpenedCarUnchanged(r form, MobileApp app) {
		if(Boolean.TRUE == form.e("carWasPairedOnOpen")){
			String existingLicensePlate = (String) form.e("openedLicensePlate");
			String existingCountry;
			String existingModel;
			if(existingLicensePlate != null){
				existingCountry = (String) form.e("openedLicensePlateCountryCode");
				if(existingCountry != null){
					existingModel = (String)form.e("carWasPairedModelOnOpen");
					if(existingModel != null){
						CarLicenseInfo carLicenseInfo = CarEntryHelper.getCarLicenseInfo(form);
						if(carLicenseInfo != null){
							if(existingLicensePlate.equals(carLicenseInfo.getLicensePlate())){
								if(existingCountry.equals(carLicenseInfo.getCountryCode())){
									NamedCar adminSelectedCar = getAdminSelectedCar(app);
									if(adminSelectedCar != null){
										if(existingModel.equals(adminSelectedCar.getCarId())){
											return true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	private static boolean isAutoChargeAvailable(ParkingController p) {
		return ! CarTextUtil.debugEnabled && SubscriptionFormBuilder.isPlanFlagEnabled(p);
	}

	/**
	 * Needs an active car session and the stored catalog; the catalog then decides by the car's
	 * country code and model id.
	 */
	private static boolean isAutoChargeAllowedFor(ParkingController p, r form, SelectedCar selectedCar){		
		if(!CarRegistrationFlow.hasCarSession(p)){
			return false;
		}
		CarModelCatalog config = getAppConfig(form);
		if(config != null && selectedCar != null){
			return config.isAutochargeAllowed(selectedCar.getCountryCode(), selectedCar.getCarId());
		}else{
			return false;
		}
	}
	
	/**
	 * Without a stored catalog, the custom make/model panel stays hidden.
	 */
	private static boolean isCustomModelAllowed(r form, NamedCar car){
		CarModelCatalog config = getAppConfig(form);
		if(config != null){
			int carModelIndex = config.findModelIndex(car.getCarId());
			String type = config.getModelType(carModelIndex);
			return config.isCustomMakeAndModelAllowed(type);
		}else{
			return false;
		}
	}
	
	private static CarModelCatalog getAppConfig(r form){
		CarModelCatalog config = (CarModelCatalog) form.e("evcAppConfig");
		return config;
	}

	/**
	 * Adds one NamedCar for each supported car type, labelled by buildCarLabel and carrying that
	 * type's output code. For the selected model, the entry whose code equals the selection's
	 * country code value is added and selected. With skipUnique, the other entries are dropped.
	 * Example: codes X and Y with selection code Y and skipUnique false give X, then Y selected.
	 */
	private static void addCarOptions(final ParkingController p,
			SelectionItem selectionItem, com.codename1.l.e.g comboModel, String carModelCode, int selectedItemNo, int itemNo, SelectedCar carSelection, boolean skipUnique) {
		String[] types = CarRegistrationFlow.getSupportedCarTypes();
		// All codes are computed first, so countries[j] always pairs with types[j].
		String[] countries = new String[types.length];
		for (int j = 0; j < countries.length; j++) {
			countries[j] = ConnectorUtils.buildOutputEntry(p, types[j]).getCode();
		}
		
		for (int j = 0; j < types.length; j++) {
			String type = types[j];
			String country = countries[j];
			String label = CarRegistrationFlow.buildCarLabel(p, selectionItem.getLabel(), type);
			NamedCar namedCar = new NamedCar(label, carModelCode, country, false);
			boolean isCarSelected = false;
			if(selectedItemNo == itemNo && carSelection != null){
				String carSelectionCountryValue = carSelection.getCountryCodeValue();
				if(carSelectionCountryValue != null && carSelectionCountryValue.equals(country)){
					comboModel.a(namedCar);
					isCarSelected = true;
					int carModelItemIndex = comboModel.a() - 1;
					comboModel.c(carModelItemIndex);
				}
			}
			if(!skipUnique && !isCarSelected){
				comboModel.a(namedCar);
			}
		}
	}
}
