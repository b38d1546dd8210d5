/*
 * Fills and reads a per-car cache of SelectedCar page data that lives on the controller and is
 * rebuilt whenever the car name from CarNameReader changes. Pages reach the cache either
 * asynchronously through loadPageAsync or synchronously through fetchPage, which goes to the
 * network only on a miss. getCachedPage reads the selected car's entry when the plan flag is on.
 * loadPages merges cached or fetched account cars with binding cars into one list of CarEntry
 * rows.
 */
package com.app.cache.page;

import com.parking.app.ParkingController;
import com.parking.app.SubscriptionFormBuilder;
import com.app.payment.JsonFetcher;
import com.parking.app.payment.binding.BindingManager;
import com.parking.app.payment.binding.BindingResult;
import com.parking.app.payment.car.CarNameReader;
import com.parking.app.payment.car.CarStore;
import com.parking.app.payment.cars.CarModelCatalog;
import com.selvevia.car.CarRegistrationFlow;
import com.selvevia.car.SelectedCar;
import com.b.a.car.registration.CarEntry;
import com.b.a.ticket.ResponseBuilder;

import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.CarInfo;
import ee.brivono.framework.mobile.vehicle.CustomFieldsData;
import ee.brivono.framework.mobile.upload.CarMetaOp;
import ee.brivono.framework.mobile.upload.ChargeStatus;
import ee.brivono.framework.mobile.upload.ResultCallback;
import ee.brivono.framework.mobile.upload.ResultHandler;
import ee.brivono.framework.mobile.upload.Uploader;

import java.util.Hashtable;
import java.util.Vector;

public class PageLoader {

	/**
	 * Uploads the selection parameters for the car; the result is cached before the handler sees
	 * it, and both result and error reach the handler on the form thread.
	 */
	public static void loadPageAsync(final CarInfo car, final ParkingController controller,
			final SelectedCar selectedCar, final ResultHandler handler, boolean enableTaxRegistration)
			throws Exception {
		Uploader.sendAsync(new CarMetaOp(), controller, car.name,
				selectedCar.toSelection().toParamsWithCar(enableTaxRegistration), BindingManager.createUploadListener(),
				controller.getConnectionManager(), new ResultCallback() {

					@Override
					public void onResult(final CustomFieldsData result) {
						storePage(controller, car.name, result);
						controller.runOnFormThread(new Runnable() {

							@Override
							public void run() {
								handler.onResult(result);
							}

						});
					}

					@Override
					public void onError(final Exception error) {
						controller.runOnFormThread(new Runnable() {

							@Override
							public void run() {
								handler.onError(error);
							}

						});
					}

				});
	}

	private static void storePage(ParkingController controller, String carId, CustomFieldsData data) {
		PageCache cache = getPageCache(controller);
		// A null cache, which happens when no car name is known, or a null result leaves the cache
		// untouched.
		if (cache != null && data != null) {
			cache.putEntry(carId, SelectedCar.parseWithEmpty(data.getCarType(), true, data.getCustomCarModel(),
                    data.getAutoCharge(), true));
		}
	}

	/**
	 * True when there is no wallet info or no session; otherwise the session's default-car flag
	 * decides.
	 */
	public static boolean shouldUseCache(ParkingController controller) {
		ResponseBuilder p = controller.getWalletInfo();
		if (p != null) {
			SelectedCar pair = p.getSession();
			if (pair != null) {
			    return pair.isDefaultCar();
            }
		}
		return true;
	}

	public static PageResult getCachedPage(ParkingController controller) {
		// Returns null unless the plan flag is on, caching is allowed, a cache and a selected car
		// exist, and that car has an entry.
		if (!SubscriptionFormBuilder.isPlanFlagEnabled(controller)) {
			return null;
		}
		if (shouldUseCache(controller)) {
			final PageCache cache = getPageCache(controller);
			if (cache != null) {
				final CarInfo car = CarStore.getSelectedCar(controller);
				if (car != null) {
					SelectedCar data = cache.getEntry(car.name);
					if (data != null) {
						return new PageResult(data, car);
					}
				}
			}
		}
		return null;
	}

	// Returns the cache for the current car name, replacing it when the name has changed
	private static PageCache getPageCache(ParkingController controller) {
		PageCache result = controller.getPaymentMethod();
		String key = CarNameReader.getCarName(controller);
		// With no car name the stored cache, possibly null, is returned as is, so callers must
		// check for null.
		if (key != null) {
			if (result == null || !result.matchesKey(key)) {
				result = new PageCache(key);
				controller.setPaymentMethod(result);
			}
		}
		return result;
	}

	public static void refreshPages(ParkingController controller) throws Exception {
		PageCache cache = getPageCache(controller);
		if (cache != null) {
			CarInfo car = CarStore.getSelectedCar(controller);
			fetchPage(car, cache, controller);
		}
	}

	/**
	 * Returns the cached page, or on a miss fetches car_meta_get synchronously with the car name
	 * under data, parses it and caches it so the next call is served locally.
	 */
	private static SelectedCar fetchPage(CarInfo car, PageCache cache, ParkingController controller) throws Exception {
		if (car != null && cache != null) {
			SelectedCar data = cache.getEntry(car.name);
			if (data == null) {
				Hashtable h = controller.getParams();
				h.put("data", car.name);
				MapStore resp = JsonFetcher.fetchJson("car_meta_get", controller, h);
				CustomFieldsData page = CustomFieldsData.fromDataMap(resp, controller.getConnectionManager());
				data = SelectedCar.parseWithEmpty(page.getCarType(), true, page.getCustomCarModel(),
						page.getAutoCharge(), true);
				cache.putEntry(car.name, data);
			}
			return data;
		}
		return null;
	}

	/**
	 * Account cars come first, each with its page from fetchPage, then the binding cars, then one
	 * empty trailing entry; the account part is skipped when the plan flag is off, no cache exists
	 * or the account has no cars.
	 */
	public static BindingResult loadPages(CarModelCatalog models, ParkingController controller, MapStore oppCache)
			throws Exception {
		BindingResult orig = BindingManager.loadCarBindings(controller, models, false, oppCache);
		Vector oldCars = orig.getCars();
		Vector allCars = new Vector();
		boolean hadSelected = false;
		if (SubscriptionFormBuilder.isPlanFlagEnabled(controller)) {
			PageCache cache = getPageCache(controller);
			if (cache != null) {
				Account2 oldP = controller.getAccountStore();
				if (oldP != null && oldP.carsList != null && oldP.carsList.cars.size() > 0) {
					// When caching is not allowed, isSameCar receives null instead of the stored
					// selected car.
					final CarInfo selectedCar = PageLoader.shouldUseCache(controller) ? CarStore
							.getSelectedCar(controller) : null;
					final Hashtable fetchedCarTable = CarStore.getCarTable(controller);
					for (int i = 0; i < oldP.carsList.cars.size(); i++) {
						CarInfo car = (CarInfo) oldP.carsList.cars.elementAt(i);
						if (car != null) {
							final SelectedCar page = fetchPage(car, cache, controller);
							boolean selected = false;
							if (car != null) {
								selected = (car.isSameCar(selectedCar));
							}
							hadSelected = hadSelected || selected;
							boolean fetched = false;
							// Cars present in the car table get an activated charge status on
							// their page and are flagged fetched; a missing page leaves both off.
							if (fetchedCarTable.containsKey(car.name)) {
								if (page != null) {
									page.setCar(ChargeStatus.activated());
									fetched = true;
								}
							}
							allCars.addElement(new CarEntry(controller, car, page, models, selected, fetched));
						}
					}
				}
			}
		}
		for (int i = 0; i < oldCars.size(); i++) {
			final CarEntry car = (CarEntry) oldCars.elementAt(i);
			// hadSelected also counts binding entries already flagged selected.
			if (car.isSelectedFlag()) {
				hadSelected = true;
			}
			allCars.addElement(car);
		}
		SelectedCar lastSelected = CarRegistrationFlow.getSelectedCar(controller);
		// Trailing empty entry, preselected only when no other car is selected
		if (!allCars.isEmpty()) {
			// Example: if no car is selected and the last selection says it does not want to
			// select, the empty entry starts selected; an empty list gets no trailing entry at
			// all.
			allCars.addElement(new CarEntry(controller, null, new SelectedCar(), models, !hadSelected
					&& lastSelected != null && lastSelected.isDontWantToSelect(), false));
		}
		return new BindingResult(allCars, orig.getMeta());
	}
}
