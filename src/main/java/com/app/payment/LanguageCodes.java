/*
 * Resolves the language code by passing the "language_code" key to the controller.
 */
package com.app.payment;

import com.parking.app.ParkingController;

public class LanguageCodes {

    public static String getLanguageCode(ParkingController ctx) {
        return ctx.resolve("language_code");
    }
}
