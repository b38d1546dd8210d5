package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J39: rate the app / comment on it. The rating prompt is reached through the app's own rating test (the value
 * 12345678964 typed as a name or e-mail); the support desk that files the comment is a stand-in. A session that
 * the start finishes (zone 302, paid at once for a door code) asks for a comment too.
 */
@RunWith(RobolectricTestRunner.class)
public class RateJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void aDislikeOpensTheCommentFormAndTheCommentIsSent() throws Exception {
        stub = ParkingServiceStub.start(0);
        AppHost host = SpecialJobs.signIn(stub, true);
        assertTrue(host.press("settingsCommand"));
        assertNotNull(host.await("adminForm"));
        assertTrue(host.press("Edit contact information"));
        assertNotNull(host.await("contactInfoForm"));
        assertTrue(host.type("email", "12345678964"));
        assertTrue(host.press("continueButton"));
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 400 && (shown == null || !shown.isShowing()); i++) {
            host.idle(50);
            shown = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("Do you like the app?", String.valueOf(shadowOf(shown).getTitle()));
        // the second choice says the user does not like the app: a comment is asked for
        shadowOf(shown).clickOnItem(1);
        assertNotNull(host.await("commentForm"));
        host.idle(1000);
        assertEquals("Tell us what to improve", AppHost.text(host.find("formTitle")));
        assertTrue(host.type("commentBox", "The map is slow"));
        // an account without a name is asked for one with the comment
        assertTrue(host.type("nameField", "Ann"));
        assertTrue(host.type("surnameField", "Lee"));
        assertTrue(host.press("submitButton"));
        assertNotNull(host.await("verifyForm"));
        // the support desk took the comment: the thanks show, and it is not handed to the mail app as well
        assertEquals("Thank you for your feedback!", SpecialJobs.dismiss(host));
        Intent mail = null;
        for (Intent i = shadowOf(host.activity().get()).getNextStartedActivity(); i != null && mail == null;
                i = shadowOf(host.activity().get()).getNextStartedActivity()) {
            if (Intent.ACTION_CHOOSER.equals(i.getAction())) {
                mail = i.getParcelableExtra(Intent.EXTRA_INTENT);
            }
        }
        assertNull(mail);

        // a start in zone 302 is answered with the finished session and its door code: its message, then the comment form
        assertTrue(host.type("startZoneField", "302"));
        assertNotNull(host.await("startForm"));
        assertTrue(host.type("idField", "T1234"));
        assertTrue(host.press("startParkingButton"));
        ChangePinJobTest.dialog(host, "Confirm");
        assertEquals("Paid $2.00. The door code is 4821.", SpecialJobs.dismiss(host));
        assertNotNull(host.await("commentForm"));
    }
}
