package com.parking.app;

import ee.brivono.framework.mobile.MobileApp;

/**
 * The dedicated errorForm can be used only where the resource bundle holds it.
 */
public class ErrorScreen {

    /**
     * False while there is no form manager.
     */
    public static boolean isAvailable(ParkingController controller) {
        MobileApp app = controller.getTranslationManager();
        return app != null && app.findForm("errorForm", true) != null;
    }
}
