package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zendesk.sdk.support.SupportActivity;

import ee.brivono.framework.mobile.model.Account2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
     * The help center is the support desk (the app's ZendeskActivity, request 93, opening the SDK
     * stand-in's ticket form): the app first asks for the missing name and e-mail, identifies the
     * person with the service's support-desk token, files a ticket, and comes home when the desk
     * closes.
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
        ActivityController<? extends Activity> desk = host.started(93);
        assertTrue(desk.get() instanceof ZendeskActivity);
        assertTrue(desk.get().getIntent().getStringExtra("accesToken").length() > 0);
        assertEquals("ann@example.com", SpecialJobs.account(stub, false).call("account_check", new Account2(), "data", "private").contactEmail);

        // the desk's support screen (the SDK stand-in's ticket form) files a ticket, and back closes the desk
        Intent opened = null;
        for (int i = 0; i < 100 && (opened == null || !opened.getComponent().getClassName().equals(SupportActivity.class.getName())); i++) {
            host.idle(50);
            opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        ActivityController<SupportActivity> support = Robolectric.buildActivity(SupportActivity.class, opened).setup();
        desk.pause().stop();
        ViewGroup form = (ViewGroup) ((ViewGroup) support.get().findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("Receipt missing");
        ((EditText) form.getChildAt(2)).setText("No receipt for my last session");
        form.getChildAt(3).performClick();
        assertEquals("Your request \"Receipt missing\" was sent.", ((TextView) form.getChildAt(4)).getText().toString());
        AppHost.back(support.get());
        support.pause();
        desk.restart().resume();
        support.stop().destroy();
        assertEquals(95, shadowOf(desk.get()).getResultCode());
        host.returned(desk);
        assertNotNull(host.await("verifyForm"));
    }

}
