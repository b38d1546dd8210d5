package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.EnumSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J20: tap an NFC tag or open a tag link. The NFC radio is a device: the test hands the app the
 * NDEF_DISCOVERED intent Android gives it for the tag's URL.
 */
@RunWith(RobolectricTestRunner.class)
public class NfcTagJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void aCarTagAndAZoneTagAreReadOnTheHomeScreen() throws Exception {
        stub = ParkingServiceStub.start(0);
        AppHost host = SpecialJobs.signIn(stub, true);
        final ShadowMediaPlayer[] beep = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beep[0] = shadow);
        SpecialJobs.deliver(host, SpecialJobs.tag("https://park.example/?c=tt=L%20ts=ABC123"));
        assertTrue(SpecialJobs.message(host, "The car number was read from the tag."));
        // the read beeps: the app's sound plays on the device's media player
        assertTrue(EnumSet.of(State.STARTED, State.PLAYBACK_COMPLETED).contains(beep[0].getState()));
        // the start form that opens next has it; read on the start form, the car number fills it
        SpecialJobs.dismiss(host);
        assertTrue(host.type("startZoneField", "101"));
        assertNotNull(host.await("startForm"));
        assertEquals("ABC123", AppHost.text(host.find("carField")));
        SpecialJobs.deliver(host, SpecialJobs.tag("https://park.example/?c=tt=L%20ts=XYZ789"));
        assertTrue(SpecialJobs.message(host, "The car number was read from the tag."));
        assertEquals("XYZ789", AppHost.text(host.find("carField")));
        // a zone tag read on home opens its zone's start form
        SpecialJobs.dismiss(host);
        assertTrue(host.press("upperBackButton"));
        assertNotNull(host.await("verifyForm"));
        SpecialJobs.deliver(host, SpecialJobs.tag("https://park.example/?i=102&NOWBARCODE=102"));
        assertNotNull(host.await("startForm"));
        assertEquals("Market Square", AppHost.text(host.find("locationCombo")));
    }
}
