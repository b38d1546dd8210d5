package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.MediaStore;

import com.b.permit.response.PermitInfo;
import com.b.permit.response.PermitList;
import com.b.permit.response.RedemptionResponse;

import com.parking.app.ui.AttachmentField;

import ee.brivono.framework.mobile.model.Account2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/** J31: buy a permit and join a waiting list; a permit's photo is taken by the device's camera app. */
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
        // the balance opens without asking for a permit city
        assertTrue(host.press("balanceCommand"));
        assertNotNull(host.await("fundsForm1"));
        host.idle(1000);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing());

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

        // a residential permit asks for a proof of residence: a photo that the device's camera app takes, uploaded
        assertTrue(host.select("permitsList", 0));
        assertNotNull(host.await("permitForm"));
        assertTrue(host.press("renewButton"));
        assertNotNull(host.await("permitVerifyForm"));
        choose(host, "Residential", "Residential permit");
        AppHost.camera();
        assertTrue(pressOnceShown(host, "Choose a picture"));
        host.idle(300);
        Intent capture = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        host.activity().pause().stop();
        host.photo(capture, true);
        String uploaded = null;
        for (int i = 0; i < 200 && uploaded == null; i++) {
            host.idle(50);
            uploaded = ((AttachmentField) host.current().e("attachmentRow0")).getFileId();
        }
        assertTrue(uploaded, uploaded.startsWith("F"));
        // the form comes back as it was: the permit is bought with its photo
        app.call("valuecard_activate", new RedemptionResponse(), "data", "SPRING25");
        assertTrue(pressOnceShown(host, "1 month"));
        assertTrue(host.press("ABC123"));
        assertTrue(host.press("payButton"));
        assertTrue(ContactEmailJobTest.message(host).contains("Car ABC123"));
        assertNotNull(host.await("permitForm"));
        assertEquals(2, app.call("permit_list", new PermitList()).items.size());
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
        choose(host, "Garage", "Garage pass");
        pay(host, plate);
        assertNotNull(host.await("permitForm"));
    }

    /** On the permit type selection: the permit group and type, then the purchase form. */
    static void choose(AppHost host, String group, String type) throws InterruptedException {
        assertTrue(pressOnceShown(host, group));
        assertTrue(pressOnceShown(host, type));
        assertNotNull(host.await("permitPurchaseForm"));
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
