package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.b.permit.response.PermitInfo;
import com.b.permit.response.PermitList;
import com.b.permit.response.RedemptionResponse;

import ee.brivono.framework.mobile.model.Account2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/** J31: buy a permit and join a waiting list. */
@RunWith(RobolectricTestRunner.class)
public class BuyPermitJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void aGaragePassIsBoughtAndTheSoldOutPassQueued() throws Exception {
        stub = ParkingServiceStub.start(0);
        ServiceClient app = new ServiceClient(stub, "15551230001").register("1234");
        app.call("valuecard_activate", new RedemptionResponse(), "data", "WELCOME10");
        AppHost host = AppHost.start(stub.getUrl());
        SignInJobTest.signIn(host, "15551230001", "1234");

        buyGaragePass(host, "ABC123");
        assertEquals("ABC123", AppHost.text(host.find("carValue")));
        PermitInfo bought = (PermitInfo) app.call("permit_list", new PermitList()).items.elementAt(0);
        assertEquals("ABC123", bought.subject);
        assertEquals(86400, bought.invalidateTime - bought.activateTime);
        assertEquals(2.0, app.call("account_check", new Account2(), "data", "wallet").availableFunds, 1e-9);

        // the stand-in's garage has one pass: the next one can only be waited for
        assertTrue(host.press("renewButton"));
        assertNotNull(host.await("permitVerifyForm"));
        assertTrue(host.press("nextButton"));
        assertNotNull(host.await("permitPurchaseForm"));
        pay(host, "ABC123");
        assertNotNull(host.await("permitAddWaitingListForm"));
        assertTrue(host.type("email", "ann@example.com"));
        assertTrue(host.type("repeatEmailField", "ann@example.com"));
        assertTrue(host.press("confirmButton"));
        assertTrue(ContactEmailJobTest.message(host).startsWith("You are number 1 on the waiting list for Garage pass"));
        assertNotNull(host.await("permitsForm"));
        assertEquals("ann@example.com", app.call("account_check", new Account2(), "data", "wallet,private").contactEmail);
        assertEquals(1, app.call("permit_list", new PermitList()).items.size());
    }

    /**
     * From the home screen to the bought permit (permitForm): the map tab asks for a car type first (none is
     * chosen), then sells permits; a one-day garage pass in Springfield for the given plate.
     */
    static void buyGaragePass(AppHost host, String plate) throws InterruptedException {
        assertTrue(host.press("mapCommand"));
        assertNotNull(host.await("EVCarSelectForm"));
        assertTrue(host.press("I don't want to choose a car"));
        assertTrue(host.press("nextButton"));
        assertNotNull(host.await("verifyForm"));
        assertTrue(host.press("mapCommand"));
        assertNotNull(host.await("permitVerifyForm"));
        assertTrue(host.press("enterManuallyButton"));
        assertTrue(pressOnceShown(host, "Springfield"));
        assertTrue(pressOnceShown(host, "Garage"));
        assertTrue(host.press("Garage pass"));
        assertNotNull(host.await("permitPurchaseForm"));
        pay(host, plate);
        assertNotNull(host.await("permitForm"));
    }

    /** Presses what is so named or shows that text once it is on the screen (at most 10 s). */
    static boolean pressOnceShown(AppHost host, String name) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (host.press(name)) {
                return true;
            }
            host.idle(50);
        }
        return false;
    }

    /** The purchase form: one day from today for the plate, paid after the confirmation. */
    static void pay(AppHost host, String plate) throws InterruptedException {
        // the rates come once the form has been shown
        host.idle(500);
        assertTrue(host.press("1 day"));
        assertTrue(host.shows("payButton"));
        // a car of the account is picked from the list, another one typed in
        assertTrue(host.press(plate) || host.type("enterAnotherCarField", plate));
        assertTrue(host.press("payButton"));
        String confirmation = ContactEmailJobTest.message(host);
        assertTrue(confirmation, confirmation.contains("Car " + plate));
    }
}
