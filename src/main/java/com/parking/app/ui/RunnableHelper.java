/*
 * Shows a message through the controller and, when its callback runs, hands the given action to
 * the controller's runOnFormThread.
 */
package com.parking.app.ui;

import com.parking.app.ParkingController;

public class RunnableHelper {

    public static void runWithMessage(final ParkingController parking, final String s, final Runnable action) {
        parking.showMessageWithCallback(s, new Runnable() {
            @Override
            public void run() {
                parking.runOnFormThread(action);
            }
        }, true);
    }

}
