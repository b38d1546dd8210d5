package com.parking.app;

/**
 * The developer's combo-mode switch, read only in debug mode: a stored record with the value "1"
 * when on. While it is on, a request for settingsForm shows the errorForm with a retry button.
 */
public class ComboChoice {

    public static boolean isComboMode(ParkingController controller) {
        return "1".equals(controller.translate("devComboMode"));
    }
}
