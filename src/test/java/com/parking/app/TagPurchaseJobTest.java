package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J21: buy a product through a tag. A command tag (st=X) names the product, here the $7.50 car
 * wash CW1; the NFC radio is a device, the test hands the app the tag's NDEF_DISCOVERED intent.
 */
@RunWith(RobolectricTestRunner.class)
public class TagPurchaseJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void aCommandTagBuysItsProduct() throws Exception {
        stub = ParkingServiceStub.start(0);
        AppHost host = SpecialJobs.signIn(stub);
        ServiceClient account = SpecialJobs.account(stub, true);
        SpecialJobs.deliver(host, SpecialJobs.tag("https://park.example/?c=st=X%20CW1"));
        assertNotNull(host.await("fundsForm3"));
        assertEquals(2.5, SpecialJobs.awaitBalance(host, account, 2.5), 1e-6);
    }
}
