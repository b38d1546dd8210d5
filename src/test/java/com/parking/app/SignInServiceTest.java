package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import ee.brivono.framework.mobile.model.Account2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.parking.ParkingServiceStub;

/**
 * Signing in to the parking service stand-in through the app's request and parsers.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInServiceTest {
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
    public void wrongPinIsRefusedAndTheRightOneSignsIn() throws Exception {
        new ServiceClient(stub, "15551230001").register("1234");
        ServiceClient app = new ServiceClient(stub, "15551230001");
        app.pin = "9999";
        assertEquals("err_pin_invalid", app.failure("account_check", new Account2(),
                "services", "parking", "data", "wallet,private,authentication").url);
        assertNull(app.authToken);

        app.pin = "1234";
        Account2 account = app.call("account_check", new Account2(),
                "services", "parking", "data", "wallet,private,authentication");
        assertNotNull(account.testRatingDialog());
        assertEquals(0.0, account.availableFunds, 0.0);
        // from now on the token, not the PIN, signs the requests
        app.pin = "9999";
        assertEquals(0.0, app.call("account_check", new Account2(), "data", "wallet").availableFunds, 0.0);
    }
}
