package com.parking.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.app.payment.SessionBadge;
import com.b.permit.response.PaymentMethod;
import com.b.permit.response.PaymentResponse;
import com.b.permit.response.PendingServiceResponse;
import com.b.permit.response.RedemptionResponse;
import com.codename1.l.j;
import com.codename1.l.k;

import ee.brivono.framework.mobile.model.Account2;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.robolectric.shadows.ShadowDialog;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/** Test helper of the J22-J34 job tests (funds, payment sources, package, citation). */
class PayJobs {
    static final String PHONE = "15551230001";
    static final String PIN = "1234";

    /** Registers the account (its client is returned), starts the app and signs in; the home screen shows. */
    static ServiceClient signIn(ParkingServiceStub stub, AppHost[] host, String... cards) throws Exception {
        return signInFunded(stub, host, null, cards);
    }

    /** As signIn; a voucher (unless null) gives the account credit first, so home shows the zone field. */
    static ServiceClient signInFunded(ParkingServiceStub stub, AppHost[] host, String voucher, String... cards) throws Exception {
        ServiceClient client = new ServiceClient(stub, PHONE).register(PIN);
        if (voucher != null) {
            client.call("valuecard_activate", new RedemptionResponse(), "data", voucher);
        }
        for (String pan : cards) {
            addCard(client, pan);
        }
        host[0] = AppHost.start(stub.getUrl());
        SignInJobTest.signIn(host[0], PHONE, PIN);
        // the sign-in's last requests (session list, account refresh) end before the person acts
        host[0].idle(1500);
        return client;
    }

    /** Adds a card (valid 09/32) as the app's card form does: account_fund, then payment_list and addSP at its URL. */
    static String addCard(ServiceClient client, String pan) throws Exception {
        PendingServiceResponse fund = client.call("account_fund", new PendingServiceResponse(), "services", "parking",
                "partnerID", "*", "data", ",3", "psrAPIOps", "account_fund,payment_start");
        PaymentResponse list = client.send("payment_list", new PaymentResponse(false), null, fund.pendingServiceURL);
        PaymentMethod method = (PaymentMethod) list.methodsList.items.elementAt(0);
        Hashtable card = new Hashtable();
        card.put(method.findField("PAN").ref, pan);
        card.put(method.findField("validThru").ref, "09/32");
        card.put(method.findField("CSC").ref, "123");
        return client.send("addSP", new PaymentResponse(false), card, fund.pendingServiceURL).sourceId;
    }

    /** The account as the service has it now (funds, payment sources in their order, package). */
    static Account2 account(ServiceClient client) throws Exception {
        return client.call("account_check", new Account2(), "data", "wallet,private");
    }

    /**
     * Waits (at most 20 s) until the form so named is on screen and its transition has ended; the engine drops
     * a form change asked for on the UI thread while an earlier one still runs, and a person taps later.
     */
    static boolean at(AppHost host, String form) throws InterruptedException {
        boolean shown = host.await(form) != null;
        host.idle(1000);
        return shown;
    }

    /**
     * Pays as the card form asks, with the Visa card 4012 8888 8888 1881 (09/2032) and the top-up amount $20.00: the
     * message of the dialog that follows, or null when a step finds nothing to act on.
     */
    static String payByCard(AppHost host) throws InterruptedException {
        if (!(at(host, "registerCardForm") && host.select("cardTypeCombo", 1) && host.type("row0", "4012 8888 8888 1881")
                && host.select("row1", 8 * 15 + 6 + 1) && host.type("row2", "123") && host.press("continueButton")
                && at(host, "registerCardTopupForm") && host.select("row0", 2))) {
            return null;
        }
        int before = dialogs();
        return host.press("continueButton") ? dialog(host, before) : null;
    }

    /** How many dialogs have shown so far. */
    static int dialogs() {
        return ShadowDialog.getShownDialogs().size();
    }

    /**
     * The message of the first dialog shown after the given count (waiting at most 20 s), which is then
     * closed by its positive button.
     */
    static String dialog(AppHost host, int before) throws InterruptedException {
        for (int i = 0; i < 400 && dialogs() <= before; i++) {
            host.idle(50);
        }
        AlertDialog shown = (AlertDialog) ShadowDialog.getShownDialogs().get(before);
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(300);
        return String.valueOf(shadowOf(shown).getMessage());
    }

    /** Title and body of the badge (SessionBadge, painted text) on the current screen, or null. */
    static String badge(AppHost host) throws Exception {
        return badge(host.current().bB());
    }

    private static String badge(k parent) throws Exception {
        for (int i = 0; i < parent.by(); i++) {
            j c = parent.b(i);
            if (c instanceof SessionBadge) {
                return field(c, "titleText") + "\n" + field(c, "bodyText");
            }
            String inside = c instanceof k ? badge((k) c) : null;
            if (inside != null) {
                return inside;
            }
        }
        return null;
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = SessionBadge.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
