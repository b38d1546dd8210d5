package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J4: verify the phone number by SMS. The person leaves the app for the SMS app; the app stops asking the service
 * meanwhile and asks again when it is back. The test hands the SMS on to the service's gateway as the network would.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneVerifyJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void theVerificationGoesOnWhenThePersonIsBackFromTheSmsApp() throws Exception {
        stub = ParkingServiceStub.start(0);
        RegisterJobTest.smsPhone();
        AppHost host = AppHost.start(stub.getUrl());
        assertNotNull(host.await("splashScreen"));
        assertTrue(host.shows("splashRegisterButton"));
        SignInJobTest.tapUntil(host, "registerForm", "splashRegisterButton", null);
        assertTrue(host.type("pinField", "4321"));
        assertTrue(host.type("nameField", "Ann"));
        assertTrue(host.type("surnameField", "Lee"));
        assertTrue(host.type("emailField", "ann@example.com"));
        assertTrue(host.press("agreeCheckbox"));
        assertTrue(host.press("continueButton"));
        Intent sms = RegisterJobTest.sentSms(host.activity().get(), host);

        host.activity().pause().stop();
        stub.receiveSms("+15551230002", sms.getStringExtra("sms_body"));
        host.idle(4000);
        assertEquals("registerForm", host.current().bf());

        host.activity().restart().resume();
        assertNotNull(host.await("registeredScreen"));
        assertEquals("15551230002", AppHost.text(host.find("phoneNoLabel")));
    }
}
