package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ee.brivono.framework.mobile.model.Account2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

import us.quavemex.ZendeskActivity;

/** J38: get help and contact support, through the help center (the support desk SDK). */
@RunWith(RobolectricTestRunner.class)
public class SupportDeskJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
        System.clearProperty("X-Parking-Submit-Support-Request");
    }

    /**
     * The help center is the support desk (the SDK stand-in's screen, played here by the app's
     * ZendeskActivity): the app first asks for the missing name and e-mail, identifies the person
     * with the service's support-desk token, and comes home when the desk closes.
     */
    @Test
    public void helpCenterAsksForContactDetailsThenOpensTheSupportDesk() throws Exception {
        System.setProperty("X-Parking-Submit-Support-Request", "2");
        stub = ParkingServiceStub.start(0);
        AppHost host = SpecialJobs.signIn(stub);
        assertTrue(host.press("settingsCommand"));
        assertNotNull(host.await("adminForm"));
        assertTrue(host.select("adminOptionsList", SupportJobTest.entry(host, "adminOptionsList", "Help center")));
        assertNotNull(host.await("accountStoreForm"));
        assertTrue(host.type("nameField", "Ann"));
        assertTrue(host.type("surnameField", "Lee"));
        assertTrue(host.type("emailField", "ann@example.com"));
        assertTrue(host.type("email2Field", "ann@example.com"));
        assertTrue(host.press("saveButton"));
        ShadowActivity device = shadowOf(host.activity().get());
        ShadowActivity.IntentForResult desk = null;
        for (int i = 0; i < 100 && (desk == null || desk.requestCode != 93); i++) {
            host.idle(50);
            desk = device.getNextStartedActivityForResult();
        }
        assertEquals(ZendeskActivity.class.getName(), desk.intent.getComponent().getClassName());
        assertTrue(desk.intent.getStringExtra("accesToken").length() > 0);
        assertEquals("ann@example.com", SpecialJobs.account(stub, false).call("account_check", new Account2(), "data", "private").contactEmail);

        ActivityController<ZendeskActivity> screen = Robolectric.buildActivity(ZendeskActivity.class, desk.intent).setup();
        host.idle(1000);
        // the person leaves the support screen
        screen.pause().resume();
        assertEquals(95, shadowOf(screen.get()).getResultCode());
        host.activity().pause();
        device.receiveResult(desk.intent, 95, null);
        host.activity().resume();
        assertNotNull(host.await("verifyForm"));
    }

}
