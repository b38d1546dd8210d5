package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ee.brivono.framework.mobile.model.Account2;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J44: open account web pages; a merchant account is also offered purchase validations. The app opens the page
 * the service hands out in the device's browser (a stand-in: the test reads the started intent and loads its page as the browser would).
 * Buying validations opens the scanner, and the service verifies the product whose code is scanned.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountWebJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void advancedSettingsOpenTheAccountHomePage() throws Exception {
        stub = ParkingServiceStub.start(0);
        // a merchant account (account type S), as registration's account type "merchant" makes it
        new ServiceClient(stub, SpecialJobs.PHONE).register(SpecialJobs.PIN)
                .call("account_store", new Account2(), "services", "parking", "data", "classID:merchant");
        AppHost.camera();
        AppHost host = AppHost.start(stub.getUrl());
        SignInJobTest.signIn(host, SpecialJobs.PHONE, SpecialJobs.PIN);
        assertTrue(host.press("settingsCommand"));
        assertNotNull(host.await("adminForm"));
        assertTrue(SupportJobTest.entry(host, "adminOptionsList", "Buy validations") >= 0);
        assertTrue(host.select("adminOptionsList", SupportJobTest.entry(host, "adminOptionsList", "Advanced settings")));
        Intent browser = null;
        for (int i = 0; i < 100 && browser == null; i++) {
            host.idle(50);
            browser = shadowOf(host.activity().get()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        String url = browser.getData().toString();
        assertTrue(url, url.startsWith("http://127.0.0.1:" + stub.getPort() + "/web/") && url.contains("page=home") && url.endsWith("&language=en&isApp=1"));
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains(SpecialJobs.PHONE));
        }
        // the location asked for at sign-in is refused; the camera asked for next is allowed
        host.answerPermissions(false);
        assertTrue(host.select("adminOptionsList", SupportJobTest.entry(host, "adminOptionsList", "Buy validations")));
        host.idle(300);
        host.answerPermissions(true);
        ScanQrCodeJobTest.scan(host, "https://park.example/?i=SHOPVAL");
        assertNotNull(host.await("payForm3"));
        assertEquals("Shop validation", AppHost.text(host.find("formTitle")));
        assertEquals("$1.20", AppHost.text(host.find("actualCostValue")));
    }
}
