package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.app.payment.SessionEntry;
import com.b.permit.response.PendingServiceResponse;
import com.codename1.l.w;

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
 * J38: get help and contact support. The support request goes to the service's web page; the
 * dialer is the device's (the test sees the intent the app starts).
 */
@RunWith(RobolectricTestRunner.class)
public class SupportJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
        System.clearProperty("X-Parking-Submit-Support-Request");
    }

    @Test
    public void supportRequestReachesTheService() throws Exception {
        System.setProperty("X-Parking-Submit-Support-Request", "1");
        stub = ParkingServiceStub.start(0);
        AppHost host = SpecialJobs.signIn(stub);
        assertTrue(host.press("helpCommand"));
        assertNotNull(host.await("helpForm"));
        assertTrue(host.press("settingsCommand"));
        assertNotNull(host.await("adminForm"));
        assertTrue(host.select("adminOptionsList", entry(host, "adminOptionsList", "Support")));
        assertNotNull(host.await("supportForm"));
        assertTrue(host.select("adminOptionsList", entry(host, "adminOptionsList", "Send a support request")));
        assertNotNull(host.await("helpFeedbackForm"));
        assertTrue(host.type("commentBox", "The meter at Main Street is broken"));
        assertTrue(host.press("sendButton"));
        assertNotNull(host.await("adminForm"));
        host.screen();
        String rows = page(stub, "history", "&report=support&dateType=1");
        assertTrue(rows, rows.contains("The meter at Main Street is broken"));

        host.press("settingsCommand");
        host.select("adminOptionsList", entry(host, "adminOptionsList", "Support"));
        assertNotNull(host.await("supportForm"));
        assertTrue(host.select("adminOptionsList", entry(host, "adminOptionsList", "Call support")));
        host.idle(500);
        Intent dial = shadowOf(host.activity().get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+12175550199", dial.getData().toString());
    }

    /** The index of the list entry with the given title on the current screen. */
    static int entry(AppHost host, String list, String title) {
        w options = (w) host.find(list);
        for (int i = 0; options != null && i < options.x(); i++) {
            if (title.equals(((SessionEntry) options.I().a(i)).getTitle())) {
                return i;
            }
        }
        return -1;
    }

    /** The account web page (a web view's content) for the account_web_access page and query. */
    static String page(ParkingServiceStub stub, String page, String query) throws Exception {
        ServiceClient client = new ServiceClient(stub, SpecialJobs.PHONE);
        client.pin = SpecialJobs.PIN;
        PendingServiceResponse access = client.call("account_web_access", new PendingServiceResponse(), "data", page);
        try (InputStream in = new URL(access.pendingServiceURL + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
