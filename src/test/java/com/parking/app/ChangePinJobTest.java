package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

/** J6: change the PIN from the settings; a repeat that doesn't match changes nothing. */
@RunWith(RobolectricTestRunner.class)
public class ChangePinJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void theNewPinSignsInAndTheOldOneNoLonger() throws Exception {
        stub = ParkingServiceStub.start(0);
        new ServiceClient(stub, "15551230001").register("1234");
        AppHost host = AppHost.start(stub.getUrl());
        SignInJobTest.signIn(host, "15551230001", "1234");
        assertTrue(host.press("settingsCommand"));
        assertNotNull(host.await("adminForm"));
        assertTrue(host.press("Change PIN"));
        assertNotNull(host.await("changePINForm"));
        assertTrue(host.type("currentPINField", "1234"));
        assertTrue(host.type("newPINField", "5678"));
        assertTrue(host.type("repeatPINField", "5679"));
        assertTrue(host.press("continueButton"));
        assertEquals("The PINs don't match.", dialog(host, "OK"));

        assertTrue(host.type("repeatPINField", "5678"));
        assertTrue(host.press("continueButton"));
        assertEquals("Your PIN was changed.", dialog(host, "OK"));
        assertNotNull(host.await("adminForm"));

        ServiceClient app = new ServiceClient(stub, "15551230001");
        app.pin = "1234";
        assertEquals("err_pin_invalid", app.failure("account_check", new Account2(), "data", "wallet").url);
        app.pin = "5678";
        assertNotNull(app.call("account_check", new Account2(), "data", "wallet"));
    }

    /** The message of the next dialog that shows, which is then closed by its button so labelled. */
    static String dialog(AppHost host, String button) throws InterruptedException {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 400 && (shown == null || !shown.isShowing()); i++) {
            host.idle(50);
            shown = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals(button, shown.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 400 && shown.isShowing(); i++) {
            host.idle(50);
        }
        return String.valueOf(shadowOf(shown).getMessage());
    }
}
