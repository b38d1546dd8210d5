/*
 * Describes the screen to show next and shows it in open. The private constructor keeps a mode and
 * the given form's name, which is null when there is no form; create sets mode 1 with the assets,
 * createDefault sets mode 4. open first sends the app home when controller.needsVerification is
 * true, then branches on mode: 3 runs a parking verify callback unless isVerifyProcedure is set, 4
 * goes home, and any other mode reopens the form stored by name.
 */
package com.b.a.g.form;

import com.codename1.l.r;
import com.parking.app.ParkingAssetPanelBuilder;
import com.parking.app.ParkingController;
import com.parking.app.PaymentHandler;
import com.parking.app.payment.cars.CarModelCatalog;
import com.selvevia.car.CarRegistrationFlow;

import ee.brivono.framework.mobile.MobileApp;

import java.util.Vector;

public class ScreenAction {
    private int mode;
    private String formName;
    private Vector assets;
    private String titleText;
    private String locationName;
    private String locationParentName;

    private ScreenAction(r form, int mode) {
        this.mode = mode;
        this.formName = form != null ? form.bf() : null;
    }

    public static ScreenAction create(r form, Vector assets) {
        com.b.a.g.form.ScreenAction result = new com.b.a.g.form.ScreenAction(form, 1);
        result.titleText = null;
        result.assets = assets;
        return result;
    }

    /**Creates an action that brings the app back to its home page.*/
    public static ScreenAction createDefault() {
        return new ScreenAction(null, 4);
    }

    public void open(ParkingController controller, MobileApp mainInstance, CarModelCatalog carModelCatalog, boolean isVerifyProcedure) {
        if (controller.needsVerification()) {
            controller.navigateHome();
            return;
        }
        if (this.mode == 3) {
            if (isVerifyProcedure) {
                controller.navigateHome();
            } else {
                controller.runTask(PaymentHandler.createParkingVerifyCallback(controller, mainInstance.getPlatformForm(), this.locationName, this.locationParentName));
            }
        } else if (this.mode == 4) {
            controller.navigateHome();
        } else {
            r openForm = mainInstance.getForm(this.formName);
            // Only a destination named verifyForm gets vOpenMode fromOutletChange and, in mode 2,
            // the manual open mode flag.
            boolean chargingFormDestination = "verifyForm".equals(this.formName);
            if (chargingFormDestination) {
                openForm.b("vOpenMode", "fromOutletChange");
            }
            CarRegistrationFlow.updateCarButtons(carModelCatalog, openForm, controller, mainInstance);
            // Mode 1 rebuilds the asset panel with the stored assets and a null title; a mode
            // without a case goes straight on to showing the form.
            switch(this.mode) {
                case 1:
                    ParkingAssetPanelBuilder.buildAssetPanel(controller, mainInstance, openForm, this.titleText, this.assets);
                    break;
                case 2:
                    if (chargingFormDestination) {
                        openForm.b("verifyFormMustCallToSetManulOpenMode", Boolean.TRUE);
                    }
            }

            openForm.J();
            controller.showForm(this.formName);
        }

    }
}
