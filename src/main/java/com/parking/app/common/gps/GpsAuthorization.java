package com.parking.app.common.gps;

import com.parking.app.ParkingController;
import com.parking.app.ParkingLocator;

/**
 * Location access for the verify form. The location query itself asks the device for the location
 * permission and tells the user when location services are off.
 */
public class GpsAuthorization {

    /**
     * Required while the device reports no usable GPS.
     */
    public static boolean isRequired(ParkingController controller) {
        return !controller.isGpsSupported();
    }

    /**
     * Starts a location query, which asks for access; with showVerify the verify form is shown with
     * its result.
     */
    public static void request(ParkingController controller, boolean showVerify) {
        ParkingLocator.start(controller, showVerify);
    }
}
