/*
 * Serves the now-bluetooth protocol: run2 reads a command from the query and then does one of
 * three things. It answers at once, edits the btSettings preferences, or starts Bluetooth work
 * whose results arrive later through the profile object passed in. The discovery commands run
 * their adapter step on the UI thread through a FutureTask, and run2 blocks until that step has
 * executed. When the adapter is off, requestEnable stores a Disposable in the static
 * enableCallback and launches the system enable request; listing or discovery continues only when
 * that stored callback is disposed. Discovery events reach the caller's listener through
 * wrapCallback, so each listener call is handed to ThreadLauncher.start4 instead of being made
 * from the broadcast receiver.
 */
package ee.brivono.framework.mobile.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.Parcelable;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.common.Credentials;
import ee.brivono.framework.mobile.common.CredentialsListener;
import ee.brivono.framework.mobile.common.GeometryListener;
import ee.brivono.framework.mobile.common.SessionHolder;
import ee.brivono.framework.mobile.menu.ThreadLauncher;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Task that runs one Bluetooth command named by query; for example, "now-bluetooth:discoverDevices?x" gives
 * the command "discoverDevices". The type of profile depends on the command, and unknown commands
 * return null. Monitored devices live in the "btSettings" preferences as numDevices plus the keys
 * devMac0 to devMac(numDevices-1).
 */
public class BluetoothBridge implements Task {
    /**
     * Shared by every bridge instance; each requestEnable call overwrites it, so only the latest
     * pending enable request keeps its continuation. It is read back through getEnableCallback.
     */
    private static Disposable enableCallback;

    /**
     * Full query string, including the protocol prefix and anything after '?'; run2 parses it
     * again on every call.
     */
    private String query;

    /**
     * Constructs the handler that turns now-bluetooth queries into bridges; the reference is not
     * kept here.
     */
    public static void register() {
        new BluetoothFactory("now-bluetooth");
    }

    public BluetoothBridge(String query) {
        this.query = query;
    }

    /**
     * Each "now-bluetooth" query gets a new bridge that holds the full query.
     */
    private static class BluetoothFactory extends ConnectionManager.ProtocolHandler {
        public BluetoothFactory(String protocol) {
            super(protocol);
        }

        /**
         * Each opened query gets a fresh bridge; the caller receives whatever addLiveTask returns
         * for it.
         */
        @Override
        public Task open(String query) {
            return addLiveTask(new BluetoothBridge(query));
        }
    }

    public static Disposable getEnableCallback() {
        return enableCallback;
    }

    /**
     * Tries each known command name in turn. The type expected of profile changes per command
     * (GeometryListener, Credentials, String, CredentialsListener, Boolean or SessionHolder), and
     * a wrong type fails with ClassCastException. Results are a Boolean, the Integer 0, or null.
     */
    @Override
    public Object run2(final Object profile) throws Exception {
        // Only the part before the first '?' names the command, and its second ':'-separated token
        // is used, so a query such as now-bluetooth:isSupported gives isSupported.
        String[] cmdQuery = StringUtil.splitLimited(query, "?", 2);
        String[] parts = StringUtil.splitTokens(cmdQuery[0], ":");
        String command = parts[1];

        if ("isSupported".equals(command)) {
            // Platform levels below 5 are answered false before BluetoothAdapter is touched;
            // otherwise the answer depends only on whether a default adapter exists.
            if (Build.VERSION.SDK_INT < 5) {
                return Boolean.FALSE;
            }

            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

            if (adapter == null) {
                return Boolean.FALSE;
            }

            return Boolean.TRUE;
        }

        if ("getMonitoredDevices".equals(command)) {
            // The list reaches the GeometryListener later, possibly after the user answers an
            // enable prompt; run2 itself returns null at once.
            listDevices((GeometryListener) profile, true);
            return null;
        }

        if ("getAllNotUsedDevices".equals(command)) {
            listDevices((GeometryListener) profile, false);
            return null;
        }

        if ("addMonitoredDevice".equals(command)) {
            Credentials credential = (Credentials) profile;
            SharedPreferences prefs = ((AndroidApp) StringUtil.cacheGet("appClassInstance"))
                    .getSharedPreferences("btSettings", 0);
            // Appends at index numDevices without checking for duplicates: with numDevices 2 this
            // writes devMac2 and sets numDevices to 3. The address stored is the credential's
            // secret.
            int numDevices = prefs.getInt("numDevices", 0);
            Editor editor = prefs.edit();
            editor.putInt("numDevices", numDevices + 1);
            editor.putString("devMac" + numDevices, credential.getSecret());
            editor.commit();
            return null;
        }

        if ("removeMonitoredDevice".equals(command)) {
            // Rebuilds the list without every entry equal to mac and rewrites it from index 0.
            // Example: devMac0..2 = A, B, C minus B gives numDevices 2 with A then C. The old
            // devMac2 key stays, but it is never read because readers stop at numDevices.
            String mac = (String) profile;
            SharedPreferences prefs = ((AndroidApp) StringUtil.cacheGet("appClassInstance"))
                    .getSharedPreferences("btSettings", 0);
            List<String> devices = new ArrayList<String>();
            int numDevices = prefs.getInt("numDevices", 0);

            for (int i = 0; i < numDevices; i++) {
                String str = prefs.getString("devMac" + i, "");

                if (!str.equals(mac)) {
                    devices.add(str);
                }
            }

            Editor editor = prefs.edit();
            editor.putInt("numDevices", devices.size());

            for (int i = 0; i < devices.size(); i++) {
                editor.putString("devMac" + i, devices.get(i));
            }

            editor.commit();
            return null;
        }

        if ("discoverDevices".equals(command)) {
            final CredentialsListener listener = (CredentialsListener) profile;
            final AndroidApp appClass = (AndroidApp) StringUtil.cacheGet("appClassInstance");
            // The adapter step runs on the UI thread, and waitTsk.get() blocks this thread until
            // it has run. An exception thrown inside, such as the missing-adapter error, comes
            // back from get wrapped in an ExecutionException.
            FutureTask<Object> waitTsk = new FutureTask<Object>(new Callable<Object>()
            {
                @Override
                public Object call() throws Exception {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                    if (adapter == null) {
                        throw new RuntimeException("No bluetooth adapter found!");
                    }

                    // With the adapter off, discovery starts only once the enable continuation is
                    // disposed, and by then run2 has already returned 0.
                    if (!adapter.isEnabled()) {
                        requestEnable(new Disposable() {
                            @Override
                            public void dispose() {
                                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                                startDiscovery(adapter, listener);
                            }
                        });

                    } else {
                        startDiscovery(adapter, listener);
                    }

                    // The 0 only signals that the UI-thread step ran; found devices arrive later
                    // through the listener.
                    return 0;
                }
            });

            appClass.runOnUiThread(waitTsk);
            return waitTsk.get();
        }

        if ("stopDiscovering".equals(command)) {
            final AndroidApp appClass = (AndroidApp) StringUtil.cacheGet("appClassInstance");
            // Same blocking pattern as discoverDevices: the cancel runs on the UI thread and run2
            // waits for it before returning 0.
            FutureTask<Object> waitTsk = new FutureTask<Object>(new Callable<Object>()
            {
                @Override
                public Object call() throws Exception {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    adapter.cancelDiscovery();
                    return 0;
                }
            });

            appClass.runOnUiThread(waitTsk);
            return waitTsk.get();
        }

        if ("setNotifyOnDisconnect".equals(command)) {
            // The write is posted to the UI thread, and run2 returns null without waiting for the
            // commit.
            final Boolean notify = (Boolean) profile;
            final AndroidApp appClass = (AndroidApp) StringUtil.cacheGet("appClassInstance");
            appClass.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AndroidApp appClass = (AndroidApp) StringUtil.cacheGet("appClassInstance");
                    SharedPreferences prefs = appClass.getSharedPreferences("btSettings", 0);
                    Editor editor = prefs.edit();
                    editor.putBoolean("notifyOnDisconnect", notify);
                    editor.commit();
                }
            });
            return null;
        }

        if ("setNotifyOnConnect".equals(command)) {
            final Boolean notify = (Boolean) profile;
            final AndroidApp appClass = (AndroidApp) StringUtil.cacheGet("appClassInstance");
            appClass.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AndroidApp appClass = (AndroidApp) StringUtil.cacheGet("appClassInstance");
                    SharedPreferences prefs = appClass.getSharedPreferences("btSettings", 0);
                    Editor editor = prefs.edit();
                    editor.putBoolean("notifyOnConnect", notify);
                    editor.commit();
                }
            });
            return null;
        }

        if ("isMonitoringActive".equals(command)) {
            AndroidApp appClass = (AndroidApp) StringUtil.cacheGet("appClassInstance");
            SharedPreferences prefs = appClass.getSharedPreferences("btSettings", 0);
            int numDevices = prefs.getInt("numDevices", 0);

            // Both notify flags default to true when never written, so one stored device with no
            // flag settings already counts as active. The answer is false only with zero devices
            // or with both flags stored as false.
            if (numDevices > 0
                    && (prefs.getBoolean("notifyOnConnect", true) || prefs.getBoolean("notifyOnDisconnect", true))) {
                return Boolean.TRUE;
            }

            return Boolean.FALSE;
        }

        if ("pairDevice".equals(command)) {
            AndroidApp appClass = (AndroidApp) StringUtil.cacheGet("appClassInstance");
            final SessionHolder session = (SessionHolder) profile;
            BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
            // The session's name is used as the device address. An already bonded device returns
            // false at once, and neither open nor close is called on the session.
            BluetoothDevice matchedDevice = bluetooth.getRemoteDevice(session.getName());

            if (matchedDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                return Boolean.FALSE;
            }

            final AndroidApp app = appClass;

            // The one-element array lets the anonymous receiver clear its own reference. It also
            // gives the receiver and the finally block a shared lock, so the receiver is
            // unregistered at most once.
            final BroadcastReceiver[] receivers = new BroadcastReceiver[1];

            receivers[0] = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                        int prevBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                                BluetoothDevice.ERROR);

                        // Only final states end the wait: BOND_BONDED opens the session and
                        // BOND_NONE closes it. Intermediate states such as BOND_BONDING leave the
                        // receiver registered.
                        boolean processed = false;

                        if (bondState == BluetoothDevice.BOND_BONDED) {
                            session.open();
                            processed = true;
                        } else if (bondState == BluetoothDevice.BOND_NONE) {
                            session.close();
                            processed = true;
                        }

                        // the receiver is removed once bonding has succeeded or failed
                        synchronized (receivers) {
                            if (processed && receivers[0] != null) {
                                app.unregisterReceiver(receivers[0]);
                                receivers[0] = null;
                            }
                        }
                    }

                }
            };

            // Registered before createBond so that a state change following immediately is not
            // missed.
            appClass.registerReceiver(receivers[0], new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

            boolean bondStarted = false;

            // If createBond returns false or throws, the finally block removes the receiver so it
            // does not outlive a bond that never started; an exception then propagates out of
            // run2.
            try {
                bondStarted = createBond(matchedDevice);
            } finally {
                synchronized (receivers) {
                    if (!bondStarted && receivers[0] != null) {
                        appClass.unregisterReceiver(receivers[0]);
                        receivers[0] = null;
                    }
                }
            }

            if (bondStarted) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }

        return null;
    }

    /**
     * Looks up BluetoothDevice.createBond by name and invokes it on device. The Boolean it returns
     * tells whether bonding was started, and reflection errors propagate to the caller.
     */
    public boolean createBond(BluetoothDevice device) throws Exception {
        Method method = Class.forName("android.bluetooth.BluetoothDevice").getMethod("createBond");
        return (Boolean) method.invoke(device);
    }

    /**
     * One receiver is registered for both found-device and discovery-finished broadcasts before
     * discovery starts, so early results are not lost. Each found device with an address becomes
     * Credentials(name, address) on the listener, and the finished broadcast maps to onClose. If
     * the adapter refuses to start discovery, the listener gets onOpen.
     */
    private void startDiscovery(BluetoothAdapter adapter, CredentialsListener listener) {
        final CredentialsListener wrapped = wrapCallback(listener);
        AndroidApp app = (AndroidApp) StringUtil.cacheGet("appClassInstance");

        app.registerActionReceiver(new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action == null) {
                    return;
                }

                if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                    Parcelable parcelableExtra = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                    if (parcelableExtra instanceof BluetoothDevice) {

                        BluetoothDevice device = (BluetoothDevice) parcelableExtra;
                        // Name, device class and any cached service UUIDs go to standard output
                        // only; they are not passed to the listener.
                        System.out.println(device.getName() + " " + device.getBluetoothClass());
                        ParcelUuid[] uuids = device.getUuids();

                        if (uuids != null) {
                            for (int i = 0; i < uuids.length; i++) {
                                ParcelUuid uuid = uuids[i];
                                System.out.println(i + ": " + uuid.getUuid());
                            }
                        }

                        if (device.getAddress() != null) {
                            wrapped.onCredentials(new Credentials(device.getName(), device.getAddress()));
                        }
                    }
                } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    wrapped.onClose();
                }

            }
        }, BluetoothDevice.ACTION_FOUND, BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        if (!adapter.startDiscovery()) {
            wrapped.onOpen();
        }
    }

    /**
     * Each of the three listener calls is repackaged as a Runnable for ThreadLauncher.start4, so
     * the caller's listener is not invoked from inside the broadcast receiver.
     */
    private static CredentialsListener wrapCallback(final CredentialsListener listener) {

        return new CredentialsListener() {

            @Override
            public void onCredentials(final Credentials credentials) {
                ThreadLauncher.start4(new Runnable()
                {
                    @Override
                    public void run() {
                        listener.onCredentials(credentials);
                    }
                });
            }

            @Override
            public void onOpen() {
                ThreadLauncher.start4(new Runnable()
                {
                    @Override
                    public void run() {
                        listener.onOpen();
                    }
                });
            }

            @Override
            public void onClose() {
                ThreadLauncher.start4(new Runnable()
                {
                    @Override
                    public void run() {
                        listener.onClose();
                    }
                });
            }
        };
    }

    /**
     * Stores callback before launching the system enable request with startActivityForResult, so
     * the code that handles that result can fetch it through getEnableCallback. A second call made
     * before the first is handled replaces the stored callback.
     */
    public static void requestEnable(Disposable callback) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        AndroidApp appClass = (AndroidApp) StringUtil.cacheGet("appClassInstance");
        BluetoothBridge.enableCallback = callback;
        appClass.startActivityForResult(intent, 75);
    }

    /**
     * When the adapter is off, the check is repeated inside the enable continuation. If it is
     * still off, callback.onCleared is called; otherwise the device list is built as usual.
     */
    private void listDevices(final GeometryListener callback, final boolean monitored) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        if (!adapter.isEnabled()) {

            requestEnable(new Disposable() {
                @Override
                public void dispose() {
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                    if (!adapter.isEnabled()) {
                        callback.onCleared();
                    } else {

                        collectDevices(adapter, callback, monitored);
                    }
                }
            });

        } else {

            collectDevices(adapter, callback, monitored);
        }
    }

    /**
     * Splits bonded devices by membership in the stored MAC set: monitored true keeps members and
     * false keeps the rest. Example: stored {A} with A and B bonded gives [A] for true and [B] for
     * false. A stored MAC that is no longer bonded appears in neither list. The two notify flags,
     * both defaulting to true, travel with the list.
     */
    private void collectDevices(BluetoothAdapter adapter, GeometryListener callback, boolean monitored) {
        AndroidApp appClass = (AndroidApp) StringUtil.cacheGet("appClassInstance");
        SharedPreferences prefs = appClass.getSharedPreferences("btSettings", 0);
        int numDevices = prefs.getInt("numDevices", 0);
        Set<String> devices = new HashSet<String>();

        for (int i = 0; i < numDevices; i++) {
            // Missing keys read as null and are skipped; duplicate entries collapse in the set.
            String dev = prefs.getString("devMac" + i, null);

            if (dev != null) {
                devices.add(dev);
            }
        }

        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        Vector<Credentials> grouped = new Vector<Credentials>();

        for (BluetoothDevice device : pairedDevices) {
            String mac = device.getAddress();
            boolean checked = devices.contains(mac);

            if ((monitored && checked) || (!monitored && !checked)) {
                grouped.add(new Credentials(device.getName(), mac));
            }
        }

        callback.onGeometries(grouped, prefs.getBoolean("notifyOnConnect", true), prefs.getBoolean("notifyOnDisconnect",
                true));
    }

    /**
     * A bridge holds no resources of its own, so closing does nothing.
     */
    @Override
    public void close2() throws IOException {
    }

}
