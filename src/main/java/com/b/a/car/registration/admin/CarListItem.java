/*
 * One row of the admin car list. The center holds a LicensePlateRadioButton, and its action
 * listener is a CarSelectionAction that selects the car. Every entry except the "do not select"
 * item also gets edit and delete buttons on the east side. The edit listener opens
 * CarFormController.openEditCarForm and also serves as the radio button's auto-charge listener.
 * Delete asks for confirmation, removes the stored record when there is one, uploads a new binding
 * for the remaining cars, and then rebuilds the list through AdminCarsForm.openAdminCars.
 * applyRowStyle gives both rows and spacers the same separator painter.
 */
package com.b.a.car.registration.admin;

import com.codename1.l.d_2;
import com.codename1.l.j;
import com.codename1.l.k;
import com.codename1.l.s;
import com.codename1.l.z;
import com.parking.app.ParkingController;
import com.parking.app.payment.binding.BindingManager;
import com.parking.app.payment.cars.CarModelCatalog;
import com.parking.app.payment.car.CarStore;
import com.parking.app.common.action.ActionListenerBase;
import com.selvevia.car.SelectedCar;
import com.b.a.car.registration.CarEntry;
import com.privavo.licenseplate.LicensePlateRadioButton;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.vehicle.CustomFieldsData;
import ee.brivono.framework.mobile.upload.ResultHandler;

import java.util.Vector;

public class CarListItem extends k {

    /**
     * carIdx must be a valid index into carList. Every listener keeps carList and carIdx and reads
     * them when it fires, not at build time.
     */
    public CarListItem(final ParkingController ctrl, final MobileApp app, final Vector carList, final int carIdx, final CarModelCatalog carModels, final MapStore carsMaps) {
        final CarEntry carEntry = (CarEntry) carList.elementAt(carIdx);
        // Captured once, when the row is built. CarSelectionAction compares later clicks against
        // this value, so it stays fixed until the list is rebuilt.
        final boolean previouslySelectedCar = carEntry.isSelectedFlag();

        applyRowStyle(this);
        a(new com.codename1.l.d.a_2());

        final LicensePlateRadioButton radioButton = new LicensePlateRadioButton(app, ctrl, carEntry, carModels);
        radioButton.setText("carSelection");
        radioButton.setSelected(previouslySelectedCar);

        radioButton.addActionListener(new CarSelectionAction(this, radioButton, previouslySelectedCar, ctrl, carList, carIdx, carEntry, carsMaps, app));

        b((Object) "Center", (j) radioButton);

        // the "do not select" special item gets no edit or delete buttons
        final SelectedCar carSelection = carEntry.getCarSelection();
        if (carSelection == null || !carSelection.isDontWantToSelect()) {
            final k eastWrapper = new k();
            eastWrapper.a(new com.codename1.l.d.b_2(2));
            b((Object) "East", (j) eastWrapper);

            final k buttons = new k(new com.codename1.l.d.b_2(1));
            eastWrapper.p(buttons);

            final d_2 editCar = this.createIconButton(app, "editIcon", "MuchPaddedImageOnlyButton");
            buttons.p(editCar);

            final com.codename1.l.b.b_2 editCarAction = new com.codename1.l.b.b_2() {
                @Override
                public void a(com.codename1.l.b.a_2 event) {
                    CarFormController.openEditCarForm(ctrl, app, carList, carIdx, carsMaps);
                }
            };
            editCar.a(editCarAction);
            // Setting the same listener on the radio button means the auto-charge control opens
            // the same edit form as the edit icon.
            radioButton.setAutoChargeListener(editCarAction);

            final d_2 deleteCar = this.createIconButton(app, "deleteIcon", "LeftMuchPaddedImageOnlyButton");
            buttons.p(deleteCar);

            deleteCar.a(new com.codename1.l.b.b_2() {
                @Override
                public void a(com.codename1.l.b.a_2 event) {
                    // The prompt names a recorded car by its model and any other entry by its
                    // toString text.
                    final String number = carEntry.hasRecord() ? carEntry.getModel() : carEntry.toString();
                    final String confirmation = StringUtil.replaceAll(ctrl.resolve("doYouWishToDeleteCarConfirm"), "%s", number);
                    ctrl.showConfirmRun(ctrl.resolve("pleaseConfirmTitle"), confirmation, ctrl.resolve("commandClear"), ctrl.resolve("cancel"), new Runnable() {
                        @Override
                        public void run() {
                            ctrl.runTask(new ActionListenerBase(ctrl) {
                                @Override
                                public boolean execute() throws java.lang.Exception {
                                    // Only entries with a record are removed from CarStore. An
                                    // entry without a record just drops out of the uploaded
                                    // binding.
                                    if (carEntry.hasRecord()) {
                                        CarStore.removeCar(ctrl, carEntry.getRecordCode());
                                    }

                                    // If the deleted car is the selected one, the upload keeps a
                                    // fresh SelectedCar. Otherwise the loop picks from the other
                                    // selected entries, and the last match wins: a recorded entry
                                    // gives SelectedCar.defaultCar(), while one without a record
                                    // gives its own selection. For example, deleting unselected B
                                    // from [A recorded and selected, B] uploads defaultCar. A
                                    // selected entry with no record and no selection leaves the
                                    // value unchanged.
                                    SelectedCar selectedCar = new SelectedCar();
                                    if (!carEntry.isSelectedFlag()) {
                                        for (int i = 0; i < carList.size(); ++i) {
                                            final CarEntry entry = (CarEntry) carList.elementAt(i);
                                            if (i != carIdx) {
                                                if (entry.isSelectedFlag()) {
                                                    if (entry.hasRecord()) {
                                                        selectedCar = SelectedCar.defaultCar();
                                                    } else if (entry.getCarSelection() != null) {
                                                        selectedCar = entry.getCarSelection();
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // The deleted row's index is passed here, in the same way
                                    // SelectCarTask passes the chosen row's index.
                                    final Vector remainingCars = CarEntry.collectCarSelections(carList, carIdx);
                                    BindingManager.uploadCarBinding(ctrl, selectedCar, remainingCars, new ResultHandler() {

                                        @Override
                                        public void onResult(CustomFieldsData data) {
                                            finish();
                                        }

                                        @Override
                                        public void onError(final java.lang.Exception e) {
                                            ctrl.handleFailure(e);
                                        }

                                    });
                                    // execute returns false, and finish() is called from the
                                    // upload callback. SelectCarTask returns true only on its path
                                    // that has no upload. Upload errors go to ctrl.handleFailure
                                    // instead.
                                    return false;
                                }

                                @Override
                                public void onSuccess() {
                                    // openAdminCars carries the kept back-navigation action
                                    // forward, so deleting a car does not lose it.
                                    AdminCarsForm.openAdminCars(ctrl, app);

                                }
                            });
                        }
                    });

                }
            });
        }

    }

    /**
     * Loads "<name>.png" as the normal image and "<name>Pressed.png" as the pressed image, so both
     * files must exist for every name used.
     */
    private d_2 createIconButton(final MobileApp app, final String name, final String uiid) {
        final d_2 result = new d_2();
        result.a_(uiid);
        result.e(app.loadResource(name + ".png"));
        result.c(app.loadResource(name + "Pressed.png"));
        return result;
    }

    /**
     * Given the same separator painter as the car rows, so it lines up with them visually.
     */
    public static k createSpacer() {
        final k component = new k();
        component.j(3);
        applyRowStyle(component);
        return component;
    }

    private static void applyRowStyle(final j component) {
        // One painter instance is passed to all three calls below, so any change to the drawing
        // applies to each of them.
        final z rowBackground = new z() {

            @Override
            public void a(s l, com.codename1.l.c.d bounds) {
                l.a(0x979797);
                // The same top value is passed as the second and fourth arguments, so both ends of
                // the drawn line share it, offset by one from bounds.f().
                final int top = bounds.f() + 1;
                l.c(bounds.e(), top, bounds.e() + bounds.c().a(), top);
            }
        };

        component.aL().a(rowBackground);
        component.aO().a(rowBackground);
        component.aM().a(rowBackground);
    }

}
