/*
 * Shows a push notification's text on infoTextForm. Before that it resets the current form,
 * force-closes an open combobox, deactivates ConnectionManager and closes its live tasks, stops
 * ParkingLocator and logs a Mixpanel event. The form then receives the body, the
 * wasOpenedBeforeAppInit flag and a title, and is shown. Nothing happens when no MobileApp is
 * available or the form is missing.
 */
package com.parking.app.payment.info;

import com.parking.app.common.analytics.MixpanelLogger;
import com.b.a.g.form.FormBuilder;
import com.codename1.l.ai;
import com.codename1.l.r;
import com.parking.app.ParkingController;
import com.parking.app.ParkingLocator;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.handoff.HandoffItem;
import ee.brivono.framework.mobile.net.Account2;

/**
 * Method for viewing an app info (app info relates to push notifications)
 */
public class AppInfoDisplayer {
    /** Show an app info */
    public static void showAppInfo(final ParkingController network, final HandoffItem notification, final boolean wasOpenedBeforeAppInit) {
        MobileApp j2s = network.getTranslationManager();
        if (j2s != null) {
            network.resetForm();

            try {
                // Close any combobox that is open
                ConnectionManager.openConnection("now-ui:forceCloseOpenCombobox").run2(StringUtil.cacheGet("appClassInstance"));
            } catch (Exception e){
                // A failure here is only logged, so the notification is still shown.
                StringUtil.printError("forceCloseOpenCombobox", e);
            }
            ConnectionManager.setActive(false);
            ConnectionManager.closeLiveTasks();
            ParkingLocator.stop();

            MixpanelLogger.logMixpanelEvent(new Account2("View push notification"));

            r form = j2s.getForm("infoTextForm");
            if (form != null) {
                ai infoText = j2s.findList("infoText", form);
                String body = notification.getBody();
                // A null body becomes an empty string before it goes to the infoText list.
                if (body == null){
                    body = "";
                }
                infoText.b(body);
                form.b("wasOpenedBeforeAppInit", wasOpenedBeforeAppInit ? Boolean.TRUE : Boolean.FALSE);

                String title = notification.getTitle();
                // A null or empty notification title falls back to the appName text.
                if (title == null || (title.length() <= 0)){
                    title = network.resolve("appName");
                }
                FormBuilder.setTitle(form, title, null, j2s);

                network.showForm("infoTextForm");
            }
        }
    }
}
