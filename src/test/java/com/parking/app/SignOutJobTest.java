package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/** J7: sign out; the remembered PIN is forgotten, so the next start asks for it again. */
@RunWith(RobolectricTestRunner.class)
public class SignOutJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void signingOutForgetsTheRememberedPin() throws Exception {
        stub = ParkingServiceStub.start(0);
        new ServiceClient(stub, "15551230001").register("1234");
        AppHost host = AppHost.start(stub.getUrl());
        assertNotNull(host.await("splashScreen"));
        assertTrue(host.shows("splashLoginButton"));
        assertTrue(host.press("splashLoginButton"));
        assertNotNull(host.await("settingsForm"));
        assertTrue(host.type("phoneNoField", "15551230001"));
        assertTrue(host.type("pinField", "1234"));
        assertTrue(host.press("rememberCheckbox"));
        assertTrue(host.press("continueButton"));
        assertNotNull(host.await("verifyForm"));
        assertTrue(host.press("settingsCommand"));
        assertNotNull(host.await("adminForm"));

        int dialogs = PayJobs.dialogs();
        assertTrue(host.press("logOutButton"));
        assertNotNull(host.await("settingsForm"));
        host.idle(1000);
        assertEquals("no refusal", dialogs, PayJobs.dialogs());
        assertEquals("15551230001", AppHost.text(host.find("phoneNoField")));
        assertEquals("", AppHost.text(host.find("pinField")));

        host.activity().pause().stop().destroy();
        host = AppHost.start(stub.getUrl());
        assertNotNull(host.await("settingsForm"));
        host.idle(7000);
        assertEquals("settingsForm", host.current().bf());
        assertEquals("", AppHost.text(host.find("pinField")));
    }
}
