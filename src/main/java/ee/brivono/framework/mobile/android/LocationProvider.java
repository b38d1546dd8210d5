/*
 * Serves the "gps" protocol: run2 either answers string commands, hands LocationObserver callers
 * to the app, or starts listening for fixes for a LocationSource and returns 1 or -1 for whether a
 * usable provider is on. Listening uses either the single callback from LocationHelper, when its
 * client exists, or separate GPS and network listeners on the platform LocationManager.
 * Registration runs on the UI thread and, when location permissions are missing, is deferred until
 * they are granted. All state is guarded by one lock, fixes reach the static active callback on
 * new threads, and close2 clears the manager and removes the listeners so the next run2 sets them
 * up again.
 */
package ee.brivono.framework.mobile.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import ee.brivono.framework.mobile.GpsLocation;
import ee.brivono.framework.mobile.LocationObserver;
import ee.brivono.framework.mobile.LocationSource;
import ee.brivono.framework.mobile.PeriodicTask;
import ee.brivono.framework.mobile.ConnectionManager.ProtocolHandler;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.android.location.LocationCallback;
import ee.brivono.framework.mobile.android.permission.PermissionHelper;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationProvider implements Task {
	private LocationManager locationManager;
	private LocationListener gpsListener;
	private LocationListener networkListener;

	private final Object lock = new Object();

	/**
	 * Static, so the most recent run2 caller among all instances receives notifications; close2
	 * sets it to null.
	 */
	private static LocationSource activeCallback;

	private Location lastLocation;
	private PeriodicTask scheduler;

	/**
	 * Set only on the platform-listener path, so the replay scheduler is never used when the
	 * LocationHelper client exists.
	 */
	private boolean listening;
	/**
	 * Reset to false by each run2 and set true once the scheduler has run; GPS fixes pass it as
	 * the real flag, and network fixes are forwarded only when it is true.
	 */
	private boolean queryActive;

	/**
	 * Passed in by the factory; -1 from startDefault, and only positive values show a toast on
	 * startQueryAlternateLocation.
	 */
	private int queryType;

	private Location lastGpsLocation;

	public LocationProvider(int queryType) {
		this.listening = false;
		this.queryType = queryType;
	}

	public static void startDefault() {
		start3(-1);
	}

	public static void start3(int queryType) {
		new LocationProviderFactory("gps", queryType);
	}

	/**
	 * A given location under ten minutes old (600000 ms) is returned as is. Otherwise the last
	 * known GPS fix, then the network fix, is used if equally fresh; missing permissions return
	 * null and may trigger a permission request, and errors from either provider are ignored.
	 */
	public static Location getBestLocation(AndroidApp appClassInstance,
			Location location, LocationManager locationManager) {
		if (location != null) {
			if (location.getTime() > System.currentTimeMillis() - 600000)
				return location;
		}
		if (locationManager != null) {
			Location result = null;

			if (appClassInstance != null) {
				if (!ensurePermissions(appClassInstance, null)) {
					return null;
				}
			}
			try {
				result = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} catch (Exception e) {
			}
			Location network = null;
			try {
				network = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			} catch (Exception e) {
			}
			if (result != null
					&& result.getTime() > System.currentTimeMillis() - 600000)
				return result;
			if (network != null
					&& network.getTime() > System.currentTimeMillis() - 600000)
				return network;
		}
		return null;
	}

	@Override
	public Object run2(Object caller) throws Exception {
		synchronized (lock) {
			final AndroidApp appClassInstance = (AndroidApp) StringUtil
					.cacheGet("appClassInstance");
			// String callers are commands; an unknown string falls through and is cast to
			// LocationSource below.
			if (caller instanceof String) {
				if ("giveTheBestPossibleLocation".equals(caller)) {
					synchronized (lock) {
						if (locationManager != null) {
							Location touse = getBestLocation(appClassInstance,
									LocationHelper.getLastLocation(),
									locationManager);
							if (touse != null)
								return this.toFix(touse);
						}
					}
					return null;
				} else if ("isPhoneSupportingGps".equals(caller)) {
					LocationManager manager = (LocationManager) appClassInstance
							.getSystemService(Context.LOCATION_SERVICE);
					if (manager == null) {
						return Boolean.FALSE;
					}
					return isGpsSupported(manager) ? Boolean.TRUE : Boolean.FALSE;
				} else if ("getAlternatelyQueriedLocation".equals(caller)) {
					return appClassInstance.getSession();
				} else if ("getLocationQueryOnAppOpenStartStamp".equals(caller)) {
					return appClassInstance.getLastFetchTime();
				} else if ("startQueryAlternateLocation".equals(caller)) {
					if (queryType > 0) {
						appClassInstance.showThrottledToast(queryType);
					}
					return null;
				}
			} else if (caller instanceof LocationObserver)
				return appClassInstance
						.requestSession((LocationObserver) caller);

			// The caller may be null; activeAtStart records whether it was active at this call and
			// is captured by the network listener and the scheduler check.
			activeCallback = (LocationSource) caller;
			final boolean activeAtStart = activeCallback != null
					&& activeCallback.isActive();
			queryActive = false;
			// Listeners are set up only while there is no manager; close2 clears it so a later
			// run2 registers afresh.
			if (locationManager == null) {
				locationManager = (LocationManager) appClassInstance
						.getSystemService(Context.LOCATION_SERVICE);
				if (LocationHelper.isClientCreated()) {
					// The client listener is created once and kept so close2 can remove that same
					// instance.
					if (updateListener == null)
						updateListener = new LocationCallback() {
							@Override
							public void onLocation(final Location location) {
								notifyLocation(location, true);
							}
						};
					final Runnable updates = new Runnable() {
						public void run() {
							// The registration runs later on the UI thread, so it rechecks under
							// the lock that close2 has not cleared the manager or the callback
							// meanwhile.
							synchronized (lock) {
								if (locationManager == null) {
									return;
								}
								if (activeCallback == null) {
									return;
								}
								try {
									LocationHelper
											.requestLocationUpdates(updateListener);
								} catch (RuntimeException e) {
									e.printStackTrace();
								}
							}
						}
					};
					appClassInstance.runOnUiThread(new Runnable() {
						public void run() {
							updates.run();
						}
					});
				} else {
					gpsListener = new LocationListener() {
						public void onLocationChanged(Location location) {
							if (location != null) {
								lastGpsLocation = location;
								notifyLocation(location, queryActive);
							}
						}

						public void onProviderDisabled(String provider) {
						}

						public void onProviderEnabled(String provider) {
						}

						public void onStatusChanged(String provider,
								int status, Bundle extras) {
						}
					};
					networkListener = new LocationListener() {
						public void onLocationChanged(Location location) {
							if (location != null) {
								lastLocation = location;
								if (activeAtStart && queryActive)
									notifyLocation(location, true);
							}
						}

						public void onProviderDisabled(String provider) {
						}

						public void onProviderEnabled(String provider) {
						}

						public void onStatusChanged(String provider,
								int status, Bundle extras) {
						}
					};
					final Runnable updates = new Runnable() {
						public void run() {
							synchronized (lock) {
								if (locationManager == null) {
									return;
								}
								if (activeCallback == null) {
									return;
								}
								try {
									locationManager.requestLocationUpdates(
											LocationManager.GPS_PROVIDER, 0, 0f,
											gpsListener);
									locationManager.requestLocationUpdates(
											LocationManager.NETWORK_PROVIDER, 0,
											0f, networkListener);
								} catch (RuntimeException e) {
									e.printStackTrace();
								}
							}
						}
					};
					// without permissions the updates are requested once they are granted
					if (ensurePermissions(appClassInstance, new Runnable() {
						public void run() {
							try {
								appClassInstance.runOnUiThread(updates);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					})) {
						// With permissions already granted the updates are registered now;
						// otherwise the deferred runnable does it after the grant.
						appClassInstance.runOnUiThread(updates);
					}
					listening = true;
				}
			}
			// The scheduler is created once per instance. Each run replays the last GPS fix, else
			// the last network fix, as real, and then lets network fixes through.
			if (activeAtStart && listening) {
				if (scheduler == null)
					scheduler = new PeriodicTask() {
						private Timer timer = null;

						public void execute() {
							if (locationManager == null)
								return;
							if (gpsListener == null)
								return;
							if (lastGpsLocation != null)
								notifyLocation(lastGpsLocation, true);
							else if (lastLocation != null)
								notifyLocation(lastLocation, true);
							queryActive = true;
						}

						public void postDelayed(final Runnable runnable, long delay) {
							if (timer == null) {
								timer = new Timer();
							}
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									runnable.run();
								}
							}, delay);
						}
					};
				scheduler.schedule();
			}
			// 1 when a usable provider is enabled, -1 otherwise
			if (!locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				boolean permitted = !isGpsSupported(locationManager)
						|| activeAtStart;
				if (permitted
						&& locationManager
								.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					return new Integer(1);
				} else {
					return new Integer(-1);
				}
			} else {
				return new Integer(1);
			}
		}
	}

	private static class LocationProviderFactory extends ProtocolHandler {
		private int queryType;

		public LocationProviderFactory(String protocol, int queryType) {
			super(protocol);
			this.queryType = queryType;
		}

		@Override
		public Task open(String extension) {
			return addLiveTask(new LocationProvider(queryType));
		}
	}

	public static List<String> missingPermissions(Activity activity) {
		return PermissionHelper.getMissingPermissions(activity, new String[] {
				Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION });
	}

	/**
	 * Returns true when both fine and coarse location are granted. Otherwise it stores the
	 * follow-up action, requests the permissions if the activity can be made current, using
	 * request id 100 with a follow-up and 96 without, and returns false.
	 */
	private static boolean ensurePermissions(AndroidApp appClassInstance,
											 Runnable runAfterGrant) {
		{
			List<String> permissions = missingPermissions(appClassInstance);
			if (!permissions.isEmpty()) {
				if (runAfterGrant != null)
					appClassInstance.setGrantedAction(runAfterGrant);
				if (NOWApplication.setCurrentActivity(appClassInstance)) {
					int requestId = 96;
					if (runAfterGrant != null)
						requestId = 100;
					PermissionHelper.requestPermissions(appClassInstance,
							permissions, requestId);
				}
				return false;
			}
		}
		return true;
	}

	@Override
	public void close2() throws IOException {
		synchronized (lock) {
			// The callback and the manager are cleared at once, so a run2 before the UI thread has
			// removed the old listeners registers new ones.
			activeCallback = null;
			if (locationManager != null) {
				// The old manager and listeners are captured before the fields are cleared,
				// because the UI-thread removal runs later.
				final LocationManager manager = locationManager;
				final LocationListener gps = gpsListener;
				final LocationListener network = networkListener;
				locationManager = null;
				final Activity application = (Activity) StringUtil
						.cacheGet("appClassInstance");
				application.runOnUiThread(new Runnable() {
					public void run() {
						synchronized (lock) {
							// The client's one listener stays when a run2 since has registered it
							// again.
							if (LocationHelper.isClientCreated()) {
								if (locationManager == null)
									LocationHelper
											.removeLocationUpdates(updateListener);
							} else {
								if (gps != null)
									manager.removeUpdates(gps);
								if (network != null)
									manager.removeUpdates(network);
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Tests only that a GPS provider exists on the device, not whether it is enabled.
	 */
	public static boolean isGpsSupported(LocationManager manager) {
		List<String> providers = manager
				.getAllProviders();
		if (providers != null) {
			for (String provider : providers)
				if (LocationManager.GPS_PROVIDER.equals(provider))
					return true;
		}
		return false;
	}

	/**
	 * Each fix is delivered on a new thread, so the callback never runs while the lock is held;
	 * the callback field is read again when that thread runs.
	 */
	private void notifyLocation(final Location location, final boolean real) {
		synchronized (lock) {
			if (activeCallback != null)
				new Thread() {
					@Override
					public void run() {
						try {
							activeCallback.onLocation(toFix(location), real);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
		}
	}

	/**
	 * Keeps only the time, accuracy, latitude and longitude of the platform fix.
	 */
	private GpsLocation toFix(Location location) {
		return new GpsLocation(location.getTime(), location.getAccuracy(),
				location.getLatitude(), location.getLongitude());
	}

	/**
	 * Created on the first run2 that finds the LocationHelper client and reused afterwards.
	 */
	private LocationCallback updateListener;

}
