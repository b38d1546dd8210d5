package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.b.permit.response.RedemptionResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J2: sign in with phone number and PIN from the splash screen; a wrong PIN is refused, the right one
 * leads home, and a remembered PIN signs in by itself at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void signInFromTheSplashLeadsHome() throws Exception {
        stub = ParkingServiceStub.start(0);
        new ServiceClient(stub, "15551230001").register("1234")
                .call("valuecard_activate", new RedemptionResponse(), "data", "WELCOME10");
        AppHost host = AppHost.start(stub.getUrl());
        assertNotNull(host.await("splashScreen"));
        assertTrue(host.shows("splashLoginButton"));
        assertTrue(host.press("splashLoginButton"));
        assertNotNull(host.await("settingsForm"));
        assertTrue(host.type("phoneNoField", "15551230001"));
        assertTrue(host.type("pinField", "9999"));
        assertTrue(host.press("rememberCheckbox"));
        assertTrue(host.press("continueButton"));

        AlertDialog refusal = null;
        for (int i = 0; i < 400 && refusal == null; i++) {
            host.idle(50);
            refusal = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("Wrong phone number or PIN.", shadowOf(refusal).getMessage());
        assertEquals("Forgot PIN", refusal.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("settingsForm", host.current().bf());
        assertEquals("", AppHost.text(host.find("pinField")));

        assertTrue(host.type("pinField", "1234"));
        assertTrue(host.press("continueButton"));
        // no location comes from the device, so the home screen asks for a zone code
        assertNotNull(host.await("verifyForm"));
        assertEquals("", AppHost.text(host.find("startZoneField")));

        host.activity().pause().stop().destroy();
        host = AppHost.start(stub.getUrl());
        assertNotNull(host.await("verifyForm"));
    }

    /** Signs in as a person does, from the splash screen to the home screen (verifyForm). */
    static void signIn(AppHost host, String phone, String pin) throws InterruptedException {
        assertNotNull(host.await("splashScreen"));
        assertTrue(host.shows("splashLoginButton"));
        assertTrue(host.press("splashLoginButton"));
        assertNotNull(host.await("settingsForm"));
        assertTrue(host.type("phoneNoField", phone));
        assertTrue(host.type("pinField", pin));
        assertTrue(host.press("continueButton"));
        assertNotNull(host.await("verifyForm"));
    }

    /**
     * Taps until the form so named shows and returns the message of the dialog that the tap opened, closed by its
     * button dialogButton: a tap is dropped while the app still changes screens (MobileApp.showFormTransition).
     */
    static String tapUntil(AppHost host, String form, String button, String dialogButton) throws InterruptedException {
        String message = null;
        for (int i = 0; i < 5 && !form.equals(host.current().bf()); i++) {
            assertTrue(host.press(button));
            message = dialogButton == null ? null : ChangePinJobTest.dialog(host, dialogButton);
            for (int j = 0; j < 30 && !form.equals(host.current().bf()); j++) {
                host.idle(100);
            }
        }
        assertEquals(form, host.current().bf());
        return message;
    }
}
