package com.parking.app;

import ee.brivono.framework.mobile.model.Account2;

/**
 * Whether the signed-in account is managed outside the app: an account registered on the web has
 * its PIN, log-out and web settings handled there.
 */
public class LoginState {

    /**
     * False while no account is loaded.
     */
    public static boolean isManaged(ParkingController controller) {
        Account2 account = controller.getAccountStore();
        return account != null && account.webRegistration;
    }
}
