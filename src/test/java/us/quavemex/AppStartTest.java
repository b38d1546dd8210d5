package us.quavemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J1: open the app: without a known account the splash screen offers log in and register, also after a return
 * from the sign-in form (the start with a remembered PIN, straight home, is in com.parking.app.SignInJobTest).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private ParkingServiceStub stub;

    @Before
    public void startService() throws Exception {
        stub = ParkingServiceStub.start(0);
    }

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void theSplashOffersLogInAndRegister() throws Exception {
        AppHost host = AppHost.start(stub.getUrl());
        assertNotNull(host.await("splashScreen"));
        assertTrue(host.shows("splashLoginButton"));
        assertEquals("Log in", AppHost.text(host.find("splashLoginButton")));
        assertEquals("Register", AppHost.text(host.find("splashRegisterButton")));

        assertTrue(host.press("splashLoginButton"));
        assertNotNull(host.await("settingsForm"));
        assertNotNull(host.find("phoneNoField"));
        assertNotNull(host.find("pinField"));
        // back on the splash, which keeps its buttons
        for (int i = 0; i < 5 && !"splashScreen".equals(host.current().bf()); i++) {
            assertTrue(host.press("backButton")); // dropped while the form still comes in
            host.idle(1000);
        }
        assertEquals("splashScreen", host.current().bf());
        assertTrue(host.shows("splashRegisterButton"));
    }
}
