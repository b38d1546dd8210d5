package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import ee.brivono.framework.mobile.model.Account2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/** J28: change the contact e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ContactEmailJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void theEmailIsStoredOnceItIsRepeatedRight() throws Exception {
        stub = ParkingServiceStub.start(0);
        ServiceClient app = new ServiceClient(stub, "15551230001").register("1234");
        AppHost host = AppHost.start(stub.getUrl());
        SignInJobTest.signIn(host, "15551230001", "1234");
        assertTrue(host.press("settingsCommand"));
        assertNotNull(host.await("adminForm"));
        assertTrue(host.press("Edit contact information"));
        assertNotNull(host.await("contactInfoForm"));

        // a repeat that differs is refused and nothing is stored
        assertTrue(host.type("email", "ann@example.com"));
        assertTrue(host.type("repeatEmailField", "ann@example.org"));
        assertTrue(host.press("continueButton"));
        assertTrue(message(host).length() > 0);
        assertEquals("contactInfoForm", host.current().bf());
        assertNull(app.call("account_check", new Account2(), "data", "wallet,private").contactEmail);

        assertTrue(host.type("repeatEmailField", "ann@example.com"));
        assertTrue(host.press("continueButton"));
        assertNotNull(host.await("adminForm"));
        assertEquals("ann@example.com", app.call("account_check", new Account2(), "data", "wallet,private").contactEmail);
        // the form opens again with the address the service now holds
        assertTrue(host.press("Edit contact information"));
        assertNotNull(host.await("contactInfoForm"));
        assertEquals("ann@example.com", AppHost.text(host.find("email")));
    }

    /**
     * The message of the next message dialog that shows (at most 20 s; a combo box's picker has none); the dialog is
     * then closed with its first button.
     */
    static String message(AppHost host) throws InterruptedException {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 400 && (shown == null || !shown.isShowing() || String.valueOf(shadowOf(shown).getMessage()).isEmpty()); i++) {
            host.idle(50);
            shown = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertTrue(shown != null && shown.isShowing());
        String text = String.valueOf(shadowOf(shown).getMessage());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(300);
        return text;
    }
}
