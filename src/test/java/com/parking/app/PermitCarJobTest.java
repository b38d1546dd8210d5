package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.b.permit.response.PermitInfo;
import com.b.permit.response.PermitList;
import com.b.permit.response.RedemptionResponse;
import com.codename1.l.n;
import com.codename1.l.w;

import ee.brivono.framework.mobile.model.Account2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/** J32: view permits and change a permit's car. */
@RunWith(RobolectricTestRunner.class)
public class PermitCarJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void thePermitMovesToAnotherCar() throws Exception {
        stub = ParkingServiceStub.start(0);
        ServiceClient app = new ServiceClient(stub, "15551230001").register("1234");
        app.call("valuecard_activate", new RedemptionResponse(), "data", "WELCOME10");
        AppHost host = AppHost.start(stub.getUrl());
        SignInJobTest.signIn(host, "15551230001", "1234");
        BuyPermitJobTest.buyGaragePass(host, "ABC123");

        // the list of permits, and the permit again from it
        assertTrue(host.press("upperBackButton"));
        assertNotNull(host.await("permitsForm"));
        w permits = (w) host.find("permitsList");
        assertEquals(1, permits.x());
        assertTrue(n.cellText(permits, 0).endsWith("/ ABC123"));
        assertTrue(host.select("permitsList", 0));
        assertNotNull(host.await("permitForm"));

        // the car it already has is refused
        assertTrue(host.press("editCarButton"));
        assertTrue(host.shows("saveButton"));
        assertTrue(host.press("saveButton"));
        assertTrue(ContactEmailJobTest.message(host).contains("ABC123"));
        assertTrue(host.press("Enter another car"));
        assertTrue(host.type("enterAnotherCarField", "XYZ789"));
        assertTrue(host.press("saveButton"));
        assertTrue(ContactEmailJobTest.message(host).contains("XYZ789"));
        for (int i = 0; i < 200 && !"XYZ789".equals(AppHost.text(host.find("carValue"))); i++) {
            host.idle(50);
        }
        assertEquals("XYZ789", AppHost.text(host.find("carValue")));
        PermitInfo moved = (PermitInfo) app.call("permit_list", new PermitList()).items.elementAt(0);
        assertEquals("XYZ789", moved.subject);
        // the new car was stored for the account first
        assertEquals(2, app.call("account_check", new Account2(), "data", "wallet,cars").carsList.cars.size());
    }
}
