/*
 * Keeps one process-wide Google Play services location client in static fields and routes its
 * updates to LocationCallback objects. connect builds and connects the client and returns a
 * counter, so that disconnect acts only for the latest caller. requestLocationUpdates wraps each
 * callback in a cached LocationListener and either starts updates now or parks the listener in
 * pendingListener until onConnected. Location access first checks fine and coarse permission
 * against the activity given to connect.
 */
package ee.brivono.framework.mobile.android;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import ee.brivono.framework.mobile.android.location.LocationCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class LocationHelper {
    private static GoogleApiClient locationClient;
    /**
     * Guards the pendingListener hand-off between onConnected and stopLocationUpdates.
     */
    private static final Object lock = new Object();
    private static LocationListener pendingListener;
    private static int requestCount = 0;
    /**
     * Maps each callback to one listener, so repeated requests reuse it and removal unregisters
     * the same instance.
     */
    private static ConcurrentHashMap<LocationCallback, LocationListener> listenerMap = new ConcurrentHashMap<LocationCallback, LocationListener>();
        
    public static boolean isClientCreated() {
        return locationClient != null;
    }

    /**
     * Returns null when there is no client, it is not connected, permission is missing, or the
     * call throws.
     */
    public static Location getLastLocation() {
        try {
            if (locationClient != null) {
                if (locationClient.isConnected()) {
                    
                    if (!hasLocationPermission()) {
                        return null;
                    }
                    
                    return LocationServices.FusedLocationApi.getLastLocation(locationClient);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The activity last passed to connect; when it is null, permission is treated as missing.
     */
    private static Activity activity;
    
    /**
     * Connects the location client when Google Play services are available
     * and returns the number of connect requests so far.
     */
    public static int connect(Activity newActivity) {
        // Ticket example: connect from A returns 1 and then from B returns 2; disconnect(A,1) does
        // nothing, while disconnect(B,2) disconnects.
        requestCount++;
        activity = newActivity;

        // Without Play services, or below SDK 9, the client is dropped.
        if (Build.VERSION.SDK_INT >= 9 
                && GooglePlayServicesUtil.isGooglePlayServicesAvailable(newActivity) == ConnectionResult.SUCCESS) {
            pendingListener = null;
            if (locationClient == null) {
                // The client is built once and reused by later connect calls.
                locationClient = new GoogleApiClient.Builder(newActivity)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnected(Bundle arg0) {
                        // The unlocked check avoids the lock in the common case; the locked
                        // recheck stops a concurrent stopLocationUpdates from racing the hand-off.
                        if (pendingListener != null) {
                            synchronized (lock) {
                                if (pendingListener != null) {
                                    startLocationUpdates(pendingListener);
                                    pendingListener = null;
                                }
                            }
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int arg0) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result){
                        try {
                            locationClient.disconnect();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        // Discarding the client makes the next connect build a fresh one.
                        locationClient = null;
                    }
                })
                .build();
            }

            locationClient.connect();
        } else {
            locationClient = null;
        }
        return requestCount;
    }
    public static void disconnect(Activity caller, int rq) {
        // Only the ticket from the most recent connect disconnects the shared client.
        if (rq != requestCount){
            return;
        }
        if (locationClient != null) {
            try {
                locationClient.disconnect();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void requestLocationUpdates (final LocationCallback callback){
        if (callback != null){
            LocationListener listener = listenerMap.get(callback);
            if (listener == null){
                listener = new LocationListener(){
                    @Override
                    public void onLocationChanged(Location location) {
                        callback.onLocation(location);
                    }
                };
                listenerMap.put(callback, listener);
            }
            requestUpdatesWhenConnected(listener);
        }
    }
    private static void requestUpdatesWhenConnected(LocationListener listener) {
        try {
            if (locationClient.isConnected()){
                startLocationUpdates(listener);
            } else {
                // Only the last listener requested before connection is kept; it replaces any
                // earlier pending one.
                pendingListener = listener;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public static void removeLocationUpdates(final LocationCallback callback){
        if (callback != null){
            // Removing from the map first means a later request creates a new listener.
            LocationListener listener = listenerMap.remove(callback);
            if (listener != null){
                stopLocationUpdates(listener);
            }
        }
    }
    
    private static void stopLocationUpdates(LocationListener listener) {
        synchronized (lock) {
            try {
                // Clears any pending listener, whichever listener was passed.
                pendingListener = null;
                if (locationClient != null) {
                    if (locationClient.isConnected()) {
                        LocationServices.FusedLocationApi.removeLocationUpdates(locationClient, listener);
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    private static void startLocationUpdates(LocationListener listener) {
        startLocationUpdates(locationClient, listener);
    }
    public static void startLocationUpdates(GoogleApiClient client, LocationListener listener) {
        if (client != null) {
            try {
                if (!hasLocationPermission()) {
                    return;
                }
                // High accuracy, every 2000 ms, no faster than 1000 ms, and only after moving at
                // least 10 metres.
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                locationRequest.setInterval(2000);
                locationRequest.setFastestInterval(1000); // at least 1 second
                locationRequest.setSmallestDisplacement(10);

                LocationServices.FusedLocationApi.requestLocationUpdates(client, locationRequest, listener);

            } catch (Exception ex) {
            }
        }
    }

    /**
     * True only when both fine and coarse location are granted. If one is missing, the request is
     * made only when the activity differs from the one NOWApplication recorded, so the same
     * activity is not prompted again; false is returned either way. 0x60 is the request code.
     */
    private static boolean hasLocationPermission() {
        if (activity != null) {
            List<String> permsNeeded = new ArrayList<String>();
            String[] neededPerms = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
            for (String perm : neededPerms) {
                int permCheck = ContextCompat.checkSelfPermission(activity, perm);
                if (permCheck != PackageManager.PERMISSION_GRANTED) {
                    permsNeeded.add(perm);
                }
            }           
            if (!permsNeeded.isEmpty()) {
                if (NOWApplication.setCurrentActivity(activity)) {
                    String[] perms = permsNeeded.toArray(new String[permsNeeded.size()]);
                    ActivityCompat.requestPermissions(activity, perms, 0x60);
                }
                return false;
            }
            return true;
        }
        return false;
    }

}
