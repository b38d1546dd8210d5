package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.b.permit.response.SessionList;

import ee.brivono.framework.mobile.api.SessionInfo;
import ee.brivono.framework.mobile.model.ParkingSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J17: charge an electric car at the chargers of zone 201 (open-ended, $0.50 start fee). With
 * X-Parking-Separate-EVC-Form=1 the session and its receipt have forms of their own.
 */
@RunWith(RobolectricTestRunner.class)
public class EvChargingJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
        System.clearProperty("X-Parking-Separate-EVC-Form");
    }

    @Test
    public void chargingStartsAtAChargerAndEndsWithAReceipt() throws Exception {
        System.setProperty("X-Parking-Separate-EVC-Form", "1");
        stub = ParkingServiceStub.start(0);
        AppHost host = SpecialJobs.signIn(stub, true);
        ServiceClient account = SpecialJobs.account(stub, false);
        assertTrue(host.type("startZoneField", "201"));
        assertNotNull(host.await("startForm"));
        assertEquals("Start charging", AppHost.text(host.find("startParkingButton")));
        assertEquals("Outlet", AppHost.text(host.find("spaceLabel")));
        assertTrue(host.type("spaceField", "201-2"));
        assertTrue(host.press("startParkingButton"));
        assertNotNull(host.await("stopFormEVC"));
        assertNull(host.find("tryAgainButtons")); // no Try again or Wait while no check has failed
        // the counter polls: the time charged so far
        for (int i = 0; i < 100 && !"0 h".equals(AppHost.text(host.find("stopCountdownLabel"))); i++) {
            host.idle(50);
        }
        assertEquals("0 h", AppHost.text(host.find("stopCountdownLabel")));
        SessionInfo listed = (SessionInfo) account.call("parking_list", new SessionList()).sessions.elementAt(0);
        ParkingSession charging = account.call("parking_check", new ParkingSession(), "data", listed.sessionId);
        assertEquals("201", charging.zoneID);
        assertEquals(0, charging.anticipatedStopTime);

        assertTrue(host.shows("stopParkButton2"));
        assertTrue(host.press("stopParkButton2"));
        assertEquals("Stop charging?", SpecialJobs.dismiss(host));
        assertNotNull(host.await("parkingReceiptFormEVC"));
        assertEquals("Charging is done", AppHost.text(host.find("headerText1")));
        assertEquals("inactive", account.call("parking_check", new ParkingSession(), "data", listed.sessionId).status);
    }
}
