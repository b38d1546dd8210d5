package com.parking.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.codename1.l.w;

import ee.brivono.framework.mobile.common.Credentials;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stub.launcher.AppHost;
import stub.parking.ParkingServiceStub;

/**
 * J37: configure Bluetooth car detection. The radio is Robolectric's Bluetooth adapter with two
 * paired cars; the connect/disconnect receiver that would use the settings is not in the sources.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothCarJobTest {
    private ParkingServiceStub stub;

    @After
    public void stopService() {
        stub.stop();
    }

    @Test
    public void aPairedCarBecomesAMonitoredDevice() throws Exception {
        BluetoothDevice car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(car).setName("My car");
        BluetoothDevice van = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(van).setName("Van");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(car, van)));
        stub = ParkingServiceStub.start(0);
        AppHost host = SpecialJobs.signIn(stub);
        assertTrue(host.press("settingsCommand"));
        assertNotNull(host.await("adminForm"));
        assertTrue(host.select("adminOptionsList", SupportJobTest.entry(host, "adminOptionsList", "Bluetooth settings")));
        // the radio is off: the app asks the system to turn it on; the person declines, then agrees
        Intent enable = shadowOf(host.activity().get()).getNextStartedActivityForResult().intent;
        shadowOf(host.activity().get()).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth is turned off, you need to turn it on...", ChangePinJobTest.dialog(host, "OK"));
        assertTrue(host.select("adminOptionsList", SupportJobTest.entry(host, "adminOptionsList", "Bluetooth settings")));
        enable = shadowOf(host.activity().get()).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(host.activity().get()).receiveResult(enable, Activity.RESULT_OK, null);
        assertNotNull(host.await("bluetoothSettingsForm"));
        assertTrue(host.press("addNewDeviceButton"));
        host.idle(500);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(picker);
        shadowOf(picker).clickOnItem(1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(1000);
        w devices = (w) host.find("bluetoothDevicesList");
        assertEquals(1, devices.x());
        assertEquals("00:11:22:33:44:66", ((Credentials) devices.I().a(0)).getSecret());
        assertTrue(host.press("notifyOnDisconnect"));
        host.idle(200);
        SharedPreferences settings = host.activity().get().getSharedPreferences("btSettings", 0);
        assertFalse(settings.getBoolean("notifyOnDisconnect", true));
    }
}
