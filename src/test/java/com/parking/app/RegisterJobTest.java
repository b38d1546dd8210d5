package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.model.Account2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J3: register a new account from the splash screen. The number is proven by SMS (J4): the app has the
 * device's SMS app text a code to the service's gateway; the test hands that SMS on as the phone network would.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void aNewAccountIsRegisteredAndSignedIn() throws Exception {
        stub = ParkingServiceStub.start(0);
        smsPhone();
        AppHost host = AppHost.start(stub.getUrl());
        assertNotNull(host.await("splashScreen"));
        assertTrue(host.shows("splashRegisterButton"));
        SignInJobTest.tapUntil(host, "registerForm", "splashRegisterButton", null);
        // the device's back key does what the form's Back does
        host.back();
        assertNotNull(host.await("splashScreen"));
        SignInJobTest.tapUntil(host, "registerForm", "splashRegisterButton", null);
        assertTrue(host.type("pinField", "4321"));
        assertTrue(host.type("emailField", "ann@example.com"));
        assertTrue(host.type("nameField", "Ann"));
        assertTrue(host.type("surnameField", "Lee"));
        assertTrue(host.press("agreeCheckbox"));
        assertTrue(host.press("continueButton"));

        Intent sms = sentSms(host.activity().get(), host);
        assertEquals("smsto:+12175550111", sms.getDataString());
        stub.receiveSms("+15551230002", sms.getStringExtra("sms_body"));

        assertNotNull(host.await("registeredScreen"));
        // no client card step (the package offers no card types): its chooser was never made
        assertNull(((MobileApp) StringUtil.cacheGet("LWUITUtilInstance")).findForm("registerClientCardTypeChooseForm", false));
        assertEquals("15551230002", AppHost.text(host.find("phoneNoLabel")));
        ServiceClient app = new ServiceClient(stub, "15551230002");
        app.pin = "4321";
        Account2 account = app.call("account_check", new Account2(), "data", "private");
        assertEquals("Ann", account.name);
        assertEquals("Lee", account.surname);

        assertTrue(host.press("doneButton"));
        assertNotNull(host.await("verifyForm"));
    }

    /** The device is a phone with an SMS app. */
    static void smsPhone() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ResolveInfo smsApp = new ResolveInfo();
        smsApp.activityInfo = new ActivityInfo();
        smsApp.activityInfo.packageName = "com.example.sms";
        smsApp.activityInfo.name = "com.example.sms.Compose";
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+12175550111")), smsApp);
    }

    /** The SMS that the app hands to the device's SMS app (waits at most 20 s). */
    static Intent sentSms(Activity app, AppHost host) throws InterruptedException {
        Intent sms = null;
        for (int i = 0; i < 400 && sms == null; i++) {
            host.idle(50);
            sms = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        return sms;
    }
}
