package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J5: recover a forgotten PIN. The texts, the SMS number and message come from the service's
 * app_config.json; the device's SMS composer gets the prepared message, and the service answers it with a new PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPinJobTest {
    private ParkingServiceStub stub;

    @Before
    public void startService() throws Exception {
        stub = ParkingServiceStub.start(0);
        new ServiceClient(stub, "15551230001").register("1234");
    }

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void forgotPinSendsTheServiceAnSms() throws Exception {
        // a phone with an SMS app
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        ResolveInfo smsApp = new ResolveInfo();
        smsApp.activityInfo = new ActivityInfo();
        smsApp.activityInfo.packageName = "com.example.sms";
        smsApp.activityInfo.name = "com.example.sms.Compose";
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+12175550100")), smsApp);

        AppHost host = AppHost.start(stub.getUrl());
        assertNotNull(host.await("splashScreen"));
        assertTrue(host.shows("splashLoginButton"));
        assertTrue(host.press("splashLoginButton"));
        assertNotNull(host.await("settingsForm"));
        assertTrue(host.type("phoneNoField", "15551230001"));
        assertTrue(host.press("forgotPINButton"));

        assertTrue(PayJobs.at(host, "forgotPINForm"));
        assertEquals("Send us an SMS and we will reply with a new PIN.", AppHost.text(host.find("infoText")));
        assertNotNull(host.find("callButton"));
        assertTrue(host.press("Send SMS"));
        Intent sms = RegisterJobTest.sentSms(host.activity().get(), host);
        assertEquals("smsto:+12175550100", sms.getDataString());
        assertEquals("NEW PIN", sms.getStringExtra("sms_body"));

        // the service texts a new PIN back, with which the driver signs in
        String reply = stub.receiveSms("+15551230001", "+12175550100", sms.getStringExtra("sms_body"));
        assertTrue(reply, reply.matches("Your new PIN is [0-9]{4}\\."));
        assertTrue(PayJobs.at(host, "settingsForm"));
        assertTrue(host.type("pinField", reply.replaceAll("[^0-9]", "")));
        assertTrue(host.press("Continue"));
        assertNotNull(host.await("verifyForm"));
    }
}
