package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import ee.brivono.framework.mobile.model.Account2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J27: edit account details (X-Parking-Web-Registration 6, in which the account is registered with an account type:
 * the settings' contact entry opens the account form, saved with account_store), and the language changed to Spanish,
 * one of X-Parking-Languages-Translation-Map. The registration (J3 in mode 6) goes through the package, a card and its
 * top-up to the home screen, signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountDetailsJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void accountDetailsAreStored() throws Exception {
        System.setProperty("X-Parking-Web-Registration", "6");
        stub = ParkingServiceStub.start(0);
        RegisterJobTest.smsPhone();
        AppHost[] host = {AppHost.start(stub.getUrl())};
        // registration in mode 6: an account type, the PIN and e-mail twice, then the number is proven by SMS
        assertTrue(host[0].shows("splashRegisterButton"));
        SignInJobTest.tapUntil(host[0], "registerAccountTypeSelectForm", "splashRegisterButton", null);
        assertTrue(host[0].press("Private"));
        assertTrue(PayJobs.at(host[0], "registerForm"));
        // a private account gives no names: their labels hide with their fields
        assertNull(host[0].find("nameLabel"));
        assertTrue(host[0].type("pinField", PayJobs.PIN));
        assertTrue(host[0].type("emailField", "ann@example.com"));
        assertTrue(host[0].type("email2Field", "ann@example.com"));
        assertTrue(host[0].press("agreeCheckbox"));
        assertTrue(host[0].press("continueButton"));
        assertTrue(PayJobs.at(host[0], "registerSMSVerificationForm"));
        assertTrue(host[0].press("continueButton"));
        Intent sms = RegisterJobTest.sentSms(host[0].activity().get(), host[0]);
        stub.receiveSms("+" + PayJobs.PHONE, sms.getStringExtra("sms_body"));
        // the private account's packages come next
        assertNotNull(host[0].await("registerSubscriptionSelectForm"));
        ServiceClient client = new ServiceClient(stub, PayJobs.PHONE);
        client.pin = PayJobs.PIN;
        assertEquals("ann@example.com", PayJobs.account(client).contactEmail);
        assertEquals("P", PayJobs.account(client).accountType);

        assertTrue(host[0].press("Standard / Pay for each session."));
        assertEquals("Welcome! Your account is ready.", PayJobs.payByCard(host[0]));
        // home after the registration, signed in: the settings open without the PIN
        assertTrue(PayJobs.at(host[0], "verifyForm"));
        assertTrue(host[0].press("settingsCommand"));
        assertTrue(PayJobs.at(host[0], "adminForm"));
        assertTrue(host[0].press("Edit contact information"));
        assertTrue(PayJobs.at(host[0], "accountStoreForm"));
        assertEquals("Edit account", AppHost.text(host[0].find("formTitle")));
        assertEquals("English", AppHost.text(host[0].find("languageCombo")));

        assertTrue(host[0].type("emailField", "lee@example.com"));
        assertTrue(host[0].type("email2Field", "lee@example.com"));
        assertTrue(host[0].press("storeButton2"));
        assertTrue(PayJobs.at(host[0], "adminForm"));
        assertEquals("lee@example.com", PayJobs.account(client).contactEmail);
        assertEquals("en", PayJobs.account(client).language);

        // Spanish, chosen on the account form and saved: the app logs in again in Spanish, back on the form, and the
        // next save stores it with the service
        assertTrue(host[0].press("Edit contact information"));
        assertTrue(PayJobs.at(host[0], "accountStoreForm"));
        assertTrue(host[0].select("languageCombo", 1));
        assertTrue(host[0].type("email2Field", "lee@example.com"));
        assertTrue(host[0].press("storeButton2"));
        for (int i = 0; i < 100 && !"Editar cuenta".equals(AppHost.text(host[0].find("formTitle"))); i++) {
            host[0].idle(100);
        }
        assertEquals("Idioma", AppHost.text(host[0].find("languageLabel")));
        assertTrue(host[0].type("email2Field", "lee@example.com"));
        assertTrue(host[0].press("storeButton2"));
        assertTrue(PayJobs.at(host[0], "adminForm"));
        assertEquals("Ajustes", AppHost.text(host[0].find("titleLabel")));
        assertEquals("es", PayJobs.account(client).language);
    }

    /** A company name with an ampersand, which the service sends as an entity, is read whole. */
    @Test
    public void aNameWithAnAmpersandIsReadWhole() throws Exception {
        stub = ParkingServiceStub.start(0);
        ServiceClient client = new ServiceClient(stub, PayJobs.PHONE).register(PayJobs.PIN);
        client.call("account_store", new Account2(), "data", "name:Smith & Sons");
        assertEquals("Smith & Sons", PayJobs.account(client).name);
    }
}
