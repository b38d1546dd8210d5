package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J27: edit account details (X-Parking-Web-Registration 6: the settings' contact entry opens the account form,
 * saved with account_store), and the language changed to Spanish, one of X-Parking-Languages-Translation-Map.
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
        AppHost[] host = new AppHost[1];
        ServiceClient client = PayJobs.signIn(stub, host);
        assertTrue(host[0].press("settingsCommand"));
        assertTrue(PayJobs.at(host[0], "adminForm"));
        assertTrue(host[0].press("Edit contact information"));
        assertTrue(PayJobs.at(host[0], "accountStoreForm"));
        assertEquals("Edit account", AppHost.text(host[0].find("formTitle")));
        assertEquals("English", AppHost.text(host[0].find("languageCombo")));

        assertTrue(host[0].type("emailField", "ann@example.com"));
        assertTrue(host[0].type("email2Field", "ann@example.com"));
        assertTrue(host[0].press("storeButton2"));
        assertTrue(PayJobs.at(host[0], "adminForm"));
        assertEquals("ann@example.com", PayJobs.account(client).contactEmail);
        assertEquals("en", PayJobs.account(client).language);

        // Spanish, chosen on the account form and saved: the app logs in again in Spanish, back on the form, and the
        // next save stores it with the service
        assertTrue(host[0].press("Edit contact information"));
        assertTrue(PayJobs.at(host[0], "accountStoreForm"));
        assertTrue(host[0].select("languageCombo", 1));
        assertTrue(host[0].type("email2Field", "ann@example.com"));
        assertTrue(host[0].press("storeButton2"));
        for (int i = 0; i < 100 && !"Editar cuenta".equals(AppHost.text(host[0].find("formTitle"))); i++) {
            host[0].idle(100);
        }
        assertEquals("Idioma", AppHost.text(host[0].find("languageLabel")));
        assertTrue(host[0].type("email2Field", "ann@example.com"));
        assertTrue(host[0].press("storeButton2"));
        assertTrue(PayJobs.at(host[0], "adminForm"));
        assertEquals("Ajustes", AppHost.text(host[0].find("titleLabel")));
        assertEquals("es", PayJobs.account(client).language);
    }
}
