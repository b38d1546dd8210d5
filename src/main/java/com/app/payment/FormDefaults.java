package com.app.payment;

import com.codename1.l.aj;
import ee.brivono.framework.mobile.MobileApp;

/**
 * Utility to set default form fields.
 */
public class FormDefaults {

    /**
     * Apply default values to the given form.
     *
     * @param app mobile application.
     * @param form current form.
     */
    public static void applyDefaults (MobileApp app, aj form) {
	form.m ("123");
	form.b (2);
	int defaultZone = 4;
	// The body of applyDefaultsAt is empty, so the zone value has no effect beyond the two calls
	// above.
	applyDefaultsAt (app, form, defaultZone);
    }

    /**
     * Hook for further defaults; currently does nothing.
     *
     * @param app mobile application.
     * @param form current form.
     * @param defaultZone default index.
     */
    public static void applyDefaultsAt (MobileApp app, aj form, int defaultZone) {
    }
}
