package com.parking.app;

/**
 * Messages after a parking extension or stop: a success message shows the info icon, an alert the
 * warning icon. Both stay on screen until the user closes them (ParkingController.showMessageDialog).
 */
public class InfoSuccessDialog {

    public static void showStickySuccess(String message, ParkingController controller) {
        showStickySuccess(message, null, null, null, controller);
    }

    public static void showStickySuccess(String message, String pendingForm, Runnable onClose, ParkingController controller) {
        showStickySuccess(message, pendingForm, onClose, null, controller);
    }

    /**
     * pendingForm is opened once the message is closed; caption titles the message.
     */
    public static void showStickySuccess(String message, String pendingForm, Runnable onClose, String caption,
            ParkingController controller) {
        controller.showMessageDialog(message, pendingForm, onClose, true, caption);
    }

    public static void showAlert(String message, String pendingForm, ParkingController controller) {
        controller.showMessageDialog(message, pendingForm, null, false, null);
    }
}
