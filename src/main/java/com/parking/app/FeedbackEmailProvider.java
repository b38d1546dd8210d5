/*
 * Reads the "feedbackEmail" entry from the app configuration map and returns it. A checked
 * Exception is thrown when the entry is absent, so callers must handle a missing address.
 */
package com.parking.app;

import ee.brivono.framework.mobile.collections.MapStore;

public class FeedbackEmailProvider {

    private ParkingController app;

    public FeedbackEmailProvider(ParkingController app) {
        this.app = app;
    }

    public String getFeedbackEmail() throws Exception {
        MapStore mapStore = app.getAppConfig();
        String appRatingEmail = (String) mapStore.get("feedbackEmail");
        if (appRatingEmail == null) {
            throw new Exception("feedbackEmail is not set in app_config.txt");
        }
        return appRatingEmail;
    }
}
