/*
 * Builds and shows the admin list of registered cars. showCarList loads the car model catalog and
 * the car pages inside a CheckedAction run by ctrl.runTask. Its onSuccess then fills
 * "carsListContainer" with one CarListItem per car, sets or hides the title, and shows
 * "adminCarsForm". A ScreenAction is kept with the form under "backNavigationParams".
 * loadAdminCars reopens that action when one is kept, and rebuilds the list only when none is.
 * openAdminCars rebuilds the list and passes the kept action back in, so the value survives each
 * rebuild.
 */
package com.b.a.car.registration.admin;

import com.codename1.l.ai;
import com.codename1.l.k;
import com.codename1.l.r;
import com.parking.app.ParkingController;
import com.parking.app.payment.binding.BindingResult;
import com.app.cache.page.PageLoader;
import com.parking.app.payment.cars.CarModelCatalog;
import com.parking.app.common.action.CheckedAction;
import com.b.a.g.form.ScreenAction;
import com.selvevia.car.CarRegistrationFlow;
import com.b.a.car.registration.CarEntry;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.collections.MapStore;

import java.util.Vector;

public class AdminCarsForm {

    /**
     * waitForSms is fixed to false here. The given store reaches showCarList only when no
     * back-navigation action is kept, because a queued reopen takes its place.
     */
    public static void loadAdminCars(final ParkingController ctrl, final MobileApp app, final MapStore store) {
        if (!restoreBackNavigation(ctrl, app, false)) {
            showCarList(null, ctrl, app, store);
        }
    }

    /**
     * Used after a car is deleted. The kept action is read before showCarList stores it again, so
     * the form ends up holding the same value. carsMaps is passed as null.
     */
    public static void openAdminCars(final ParkingController ctrl, final MobileApp app) {
        final ScreenAction backNavigation = (ScreenAction) app.getForm("adminCarsForm").e("backNavigationParams");
        showCarList(backNavigation, ctrl, app, null);
    }

    /**
     * frameList may be null. On the loadAdminCars path it is null only when the form held no
     * action under that key, so null is stored over null.
     */
    public static void showCarList(final ScreenAction frameList, final ParkingController ctrl, final MobileApp app, final MapStore carsMaps) {
        ctrl.runTask(new CheckedAction(ctrl) {

            private CarModelCatalog carModels;
            private BindingResult data;

            @Override
            public void performAction() throws java.lang.Exception {
                // performAction fills both fields, and onSuccess reads them. The catalog is passed
                // on to every CarListItem, and data supplies the cars and the meta map.
                carModels = CarRegistrationFlow.loadCarModels(ctrl);

                data = PageLoader.loadPages(carModels, ctrl, carsMaps);
            }

            @Override
            public void onSuccess() {
                final Vector carList = data.getCars();
                final r adminCarsForm = app.getForm("adminCarsForm");
                adminCarsForm.b("backNavigationParams", frameList);
                final k carsListContainer = app.findContainer("carsListContainer", adminCarsForm);

                carsListContainer.I();

                // Each row gets the whole list and its own index, so its listeners can look at the
                // other entries. Each row also gets data.getMeta() as its carsMaps.
                for (int carIdx = 0; carIdx < carList.size(); carIdx++) {
                    carsListContainer.p(new CarListItem(ctrl,
                        app, carList, carIdx, carModels, data.getMeta()));
                }

                // The trailing spacer is left out only when the last entry has no record and is
                // the "do not select" item. For example, a last entry with a record always gets a
                // spacer.
                if (!carList.isEmpty()) {
                    final CarEntry lastCar = (CarEntry) carList.elementAt(carList.size() - 1);
                    if (lastCar.hasRecord() || lastCar.getCarSelection() == null || !lastCar.getCarSelection().isDontWantToSelect()) {
                        carsListContainer.p(CarListItem.createSpacer());
                    }
                }

                final ai formTitle = app.findList("formTitle", adminCarsForm);
                // With zero or one car the title is hidden. With two or more it shows the resolved
                // "myVehiclesFormTitle" text.
                if (carList.size() <= 1) {
                    ctrl.hideComponent(formTitle);
                } else {
                    formTitle.b(ctrl.resolve("myVehiclesFormTitle"));
                    ctrl.showComponent(formTitle);
                }
                ctrl.showForm("adminCarsForm");
            }

        });
    }

    /**
     * Returns true once a reopen has been handed to runTask, and false when no back-navigation
     * value is stored. waitForSms goes unchanged to open.
     */
    private static boolean restoreBackNavigation(final ParkingController ctrl, final MobileApp app, final boolean waitForSms) {
        final r adminCarsForm = app.getForm("adminCarsForm");
        final ScreenAction backNavigation = (ScreenAction) adminCarsForm.e("backNavigationParams");
        if (backNavigation != null) {
            // The car models are loaded before open is called, so the reopened screen gets the
            // current catalog.
            ctrl.runTask(new CheckedAction(ctrl) {

                private CarModelCatalog carModels;

                @Override
                public void performAction() throws java.lang.Exception {
                    carModels = CarRegistrationFlow.loadCarModels(ctrl);
                }

                @Override
                public void onSuccess() {
                    backNavigation.open(ctrl, app, carModels, waitForSms);
                }

            });
            return true;
        }
        return false;
    }

}
