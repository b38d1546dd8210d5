package com.parking.app;

/**
 * Switches a developer sets on the device; they are read only in debug mode. Each is a stored
 * record with the value "1" when on.
 */
public class DeveloperOptions {

    /**
     * On when the "devSkipZoneCheck" record is "1": starting a parking then skips the configured
     * zone check (ParkingConfig.interceptStart).
     */
    public static boolean skipsZoneCheck(ParkingController controller) {
        return "1".equals(controller.translate("devSkipZoneCheck"));
    }
}
