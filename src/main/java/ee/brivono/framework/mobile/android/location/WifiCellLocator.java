/*
 * Estimates the device position from the current GSM cell and nearby Wi-Fi access points by asking
 * Google's geolocation service. locate starts a Wi-Fi scan and listens for the scan-results
 * broadcast. The first broadcast captures the connection info and scan list and hands them to a
 * background thread. That thread builds a JSON request with one cell tower and the scanned access
 * points, posts it through HttpJsonClient, and stores the returned fix on the app with setSession.
 * Nothing is returned to the caller and errors are only printed.
 */
package ee.brivono.framework.mobile.android.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;

import ee.brivono.framework.mobile.GpsLocation;
import ee.brivono.framework.mobile.android.AndroidApp;
import ee.brivono.framework.mobile.android.network.HttpJsonClient;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WifiCellLocator {

    /**
     * Returns at once and the fix arrives later, if at all. When Wi-Fi is disabled it does
     * nothing, and any failure during setup is printed rather than thrown.
     */
    public static void locate(final AndroidApp app, final String apiKey) {
        try {
            final WifiManager wifiManager = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager.isWifiEnabled()) {
                // A one-element array lets the anonymous receiver change a flag captured from this
                // method; only the first scan-results broadcast starts a request.
                final boolean[] handled = {false};

                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        try {
                            if (!handled[0]) {
                                handled[0] = true;
                                // Unregistering inside the handler keeps later scan broadcasts
                                // from reaching this receiver.
                                app.unregisterReceiver(this);
                                final WifiInfo info = wifiManager.getConnectionInfo();
                                final List<ScanResult> scans = wifiManager.getScanResults();

                                // onReceive runs on the main thread, where Android forbids network
                                // calls, so the request runs on its own thread.
                                Thread t = new Thread() {
                                    public void run() {
                                        try {
                                            requestGeolocation(app, info, scans, apiKey);
                                        } catch (Exception exception) {
                                            // The API key is part of the request URL, so it is
                                            // masked before the trace is printed.
                                            HttpJsonClient.printCensored(exception, apiKey);
                                        }
                                    }
                                };
                                t.start();
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace(System.out);
                        }
                    }
                };
                // The receiver is registered before startScan so the results broadcast cannot
                // arrive unobserved.
                app.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                wifiManager.startScan();
            }
        } catch (Exception except) {
            except.printStackTrace(System.out);
        }
    }

    private static void requestGeolocation(AndroidApp app, WifiInfo info, List<ScanResult> scans, String apiKey) throws Exception {
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            CellLocation location = telephonyManager.getCellLocation();
            // Only GSM cell locations are used. With no telephony service or another cell type,
            // nothing is sent and the session is left as it is.
            if (location != null && (location instanceof android.telephony.gsm.GsmCellLocation)) {
                android.telephony.gsm.GsmCellLocation deviceLocation = (android.telephony.gsm.GsmCellLocation) location;
                final String networkOperator = telephonyManager.getNetworkOperator();

                String lac = "" + deviceLocation.getLac();
                String cid = "" + deviceLocation.getCid();

                // getNetworkOperator gives MCC followed by MNC, so "310260" splits into mcc "310"
                // and mnc "260".
                String mcc = "" + networkOperator.substring(0, 3);
                String mnc = "" + networkOperator.substring(3);

                JSONObject cellTower = new JSONObject();
                cellTower.put("cellId", cid);
                cellTower.put("locationAreaCode", lac);
                cellTower.put("mobileCountryCode", mcc);
                cellTower.put("mobileNetworkCode", mnc);

                JSONArray cellTowers = new JSONArray();
                cellTowers.put(cellTower);

                JSONObject cellLocationRequest = new JSONObject();
                // considerIp false asks the service not to fall back to the caller's IP address.
                cellLocationRequest.put("considerIp", false);
                cellLocationRequest.put("cellTowers", cellTowers);

                JSONArray wifiAccessPoints = buildWifiAccessPoints(info, scans);
                // An empty scan list leaves the field out instead of sending an empty array.
                if (wifiAccessPoints.length() > 0) {
                    cellLocationRequest.put("wifiAccessPoints", wifiAccessPoints);
                }

                JSONObject response = HttpJsonClient.postJson("https://www.googleapis.com/geolocation/v1/geolocate?key=" + apiKey, cellLocationRequest);
                // A parsed response without a location object is treated as a failure and ends up
                // in the censored print on the worker thread.
                if (!response.has("location")) {
                    throw new Exception("Bad response: " + response);
                }

                JSONObject googleLocation = response.getJSONObject("location");
                double lat = googleLocation.getDouble("lat");
                double lng = googleLocation.getDouble("lng");
                // accuracy sits at the top level of the response, beside location, not inside it.
                float accuracy = (float) response.getDouble("accuracy");

                app.setSession(new GpsLocation(System.currentTimeMillis(), accuracy, lat, lng));
            }
        }
    }

    private static JSONArray buildWifiAccessPoints(WifiInfo info, List<ScanResult> scans) throws Exception {
        JSONArray wifiAccessPoints = new JSONArray();
        for (ScanResult scanResult : scans) {
            JSONObject wifiAccessPoint = new JSONObject();
            wifiAccessPoint.put("macAddress", scanResult.BSSID);
            // Only the access point we are connected to has a known signal strength
            if (info != null && info.getBSSID() != null && info.getBSSID().equals(scanResult.BSSID)) {
                wifiAccessPoint.put("signalStrength", info.getRssi());
            }
            wifiAccessPoints.put(wifiAccessPoint);
        }
        return wifiAccessPoints;
    }
}
