package com.parking.app.common.prompt;

import com.codename1.l.r;
import com.parking.app.ParkingController;
import com.parking.app.common.gps.GpsAuthorization;

import ee.brivono.framework.mobile.MobileApp;

/**
 * Locating from the verify form, which waits for location access where it is missing.
 */
public class LocationPrompt {

    /**
     * The location command: locates again and shows the verify form with the result.
     */
    public static void open(MobileApp app, ParkingController controller) {
        GpsAuthorization.request(controller, true);
    }

    /**
     * Runs the action at once when location access is there; otherwise access is requested and the
     * action does not run.
     */
    public static void confirmThenRun(r form, ParkingController controller, Runnable action) {
        if (GpsAuthorization.isRequired(controller)) {
            GpsAuthorization.request(controller, false);
        } else {
            action.run();
        }
    }
}
