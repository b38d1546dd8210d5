package com.parking.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.b.permit.response.RedemptionResponse;

import ee.brivono.framework.mobile.model.Account2;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/** Test helper of the J17-J47 job tests: a registered account signed in through the login form. */
class SpecialJobs {
    static final String PHONE = "15551230001";
    static final String PIN = "1234";

    /** Registers the account, starts the app and signs in from the splash screen; the home screen shows. */
    static AppHost signIn(ParkingServiceStub stub) throws Exception {
        return signIn(stub, false);
    }

    /** As signIn; funded: the account has the WELCOME10 voucher before sign-in, so home shows the zone field. */
    static AppHost signIn(ParkingServiceStub stub, boolean funded) throws Exception {
        new ServiceClient(stub, PHONE).register(PIN);
        account(stub, funded);
        AppHost host = AppHost.start(stub.getUrl());
        SignInJobTest.signIn(host, PHONE, PIN);
        return host;
    }

    /** The signed-in account's client; funded adds the WELCOME10 voucher ($10.00), as a top-up would. */
    static ServiceClient account(ParkingServiceStub stub, boolean funded) throws Exception {
        ServiceClient client = new ServiceClient(stub, PHONE);
        client.pin = PIN;
        if (funded) {
            client.call("valuecard_activate", new RedemptionResponse(), "data", "WELCOME10");
        }
        return client;
    }

    /** The account's usable funds as the service has them. */
    static double balance(ServiceClient client) throws Exception {
        return client.call("account_check", new Account2(), "data", "wallet").availableFunds;
    }

    /** The device hands the app an intent, as Android does for a running app: pause, new intent, resume. */
    static void deliver(AppHost host, Intent intent) throws InterruptedException {
        host.activity().pause().newIntent(intent).resume();
        host.idle(500);
    }

    /** An NFC tag (or tag link) with this URL is read: Android's NDEF_DISCOVERED intent. */
    static Intent tag(String url) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(url));
    }

    /** A widget, shortcut or notification asks for a screen (extra us.quavemex.intentRequest). */
    static Intent request(String value) {
        return new Intent(Intent.ACTION_MAIN).putExtra("us.quavemex.intentRequest", value);
    }

    /** Waits (at most 20 s) until a message box with this text shows; false if none does. */
    static boolean message(AppHost host, String text) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing() && String.valueOf(Shadows.shadowOf(d).getMessage()).contains(text)) {
                return true;
            }
            host.idle(50);
        }
        return false;
    }

    /** Closes the message box on screen with its first button and returns its text. */
    static String dismiss(AppHost host) throws InterruptedException {
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 400 && (shown == null || !shown.isShowing()); i++) {
            host.idle(50);
            shown = ShadowAlertDialog.getLatestAlertDialog();
        }
        shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle(300);
        return String.valueOf(Shadows.shadowOf(shown).getMessage());
    }

    /** Waits (at most 20 s) until the service reports this balance; returns the last one seen. */
    static double awaitBalance(AppHost host, ServiceClient client, double expected) throws Exception {
        double now = Double.NaN;
        for (int i = 0; i < 100 && !(Math.abs(now - expected) < 1e-6); i++) {
            host.idle(200);
            now = balance(client);
        }
        return now;
    }

    /** What the app's web view activity shows: the address it loaded, or the page it was handed. */
    static String webPage(Activity web) {
        ViewGroup container = (ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof WebView) {
                ShadowWebView page = Shadows.shadowOf((WebView) container.getChildAt(i));
                return page.getLastLoadDataWithBaseURL() != null ? page.getLastLoadDataWithBaseURL().data : page.getLastLoadedUrl();
            }
        }
        return null;
    }
}
