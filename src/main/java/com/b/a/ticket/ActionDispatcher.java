/*
 * Maps a numeric action code to one navigation call on the parking controller: 1 help, 2 map, 3
 * home, 4 main menu, 5 requested screen. dispatch returns true for a matched code. A new instance
 * holds code 0, which falls to the default and returns false.
 */
package com.b.a.ticket;

import com.parking.app.ParkingController;

public class ActionDispatcher {
    private int actionCode;

    public boolean dispatch(ParkingController controller) {
        switch (actionCode) {
            case 1:
                controller.showHelp();
                return true;
            case 2:
                controller.showMapForm();
                return true;
            case 3:
                controller.navigateHome();
                return true;
            case 4:
                controller.openMainMenu();
                return true;
            case 5:
                controller.showRequestedScreen();
                return true;
            default:
                return false;
        }
    }
}
