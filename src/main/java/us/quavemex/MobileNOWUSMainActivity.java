/*
 * Android activity that registers framework services once in a static initializer and drives a
 * process-wide SessionController through the lifecycle. onResume creates the controller if it is
 * missing, and onAppStart calls run. On its first call, run initializes and starts the controller;
 * on later calls it restores a saved task or refreshes the form. A task reference, captured in
 * onPause or delivered through onResult, is shared under lock with run and cleared in onStop.
 * onStop hands suspension to com.codename1.l.n.d().a and blocks until that runnable signals
 * completion.
 */
package us.quavemex;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobileNOWUSMainActivity extends ee.brivono.framework.mobile.android.AndroidApp implements ee.brivono.framework.mobile.android.CountSource, ee.brivono.framework.mobile.android.ResultCallback {
    private static MobileNOWUSMainActivity instance;
    /**
     * Guards pendingTask2, which onPause, onResult, run and onStop all read or replace.
     */
    private static final Object lock = new Object();
    /**
     * Static, so the controller and the form it holds outlive a single activity instance; it is
     * created only when onResume finds it null.
     */
    private static SessionController controller;
    private com.codename1.l.r pendingTask2;
    /**
     * Empty, so isUrlAllowed adds nothing beyond the base check; any entry must equal the whole
     * URL string, because contains compares full strings.
     */
    String allowedHosts[] = new String[] {
    };
    private boolean resumed;
    static {
        // Runs once when the class loads, before any constructor, so these registrations happen a
        // single time per process whatever the number of activity instances.
        registerDefaultFonts();
        ee.brivono.framework.mobile.android.HttpConnection.registerProtocols();
        ee.brivono.framework.mobile.android.ConfirmationDialog.register();
        ee.brivono.framework.mobile.android.PreferencesStorage.register();
        ee.brivono.framework.mobile.android.AndroidApp.noOp();
        ee.brivono.framework.mobile.android.AndroidApp.initPlatform();
        ee.brivono.framework.mobile.android.SmsSender.registerSms();
        ee.brivono.framework.mobile.android.SoundPlayer.registerSound();
        // getStatusBarIcon reads SDK_INT here, so the icon is fixed at class load.
        ee.brivono.framework.mobile.android.ParkingReminderCommand.schedule(MobileNOWUSMainActivity.class, AlarmReceiver.class, getStatusBarIcon(), getStatusBarBikeIcon());
        ee.brivono.framework.mobile.android.DateTimeFormatter.register();
        ee.brivono.framework.mobile.android.ExceptionFormatter.register();
        ee.brivono.framework.mobile.android.NativeCommandHandler.registerNowUi(ZendeskActivity.createZendeskConfig());
        ee.brivono.framework.mobile.android.NativeCallHandler.register();
        ee.brivono.framework.mobile.android.LocationProvider.startDefault();
        ee.brivono.framework.mobile.android.WebviewHandler.openDefault();
        ee.brivono.framework.mobile.android.SplashImageCache.registerImages();
        ee.brivono.framework.mobile.android.DeviceUtil.register();
        ee.brivono.framework.mobile.android.BluetoothBridge.register();
        ee.brivono.framework.mobile.android.NativeFontConverter.register();
    }
    /**
     * Static, so only the first run() in the process calls controller.init; a recreated activity
     * goes straight to the restore path.
     */
    private static boolean firstRun = true;
    @Override
    public void onPlaceholder() {
        super.onPlaceholder();
        ee.brivono.framework.mobile.android.BarcodeScanner.launch(this);
    }
    @Override
    public int getCount() {
        // Returns a resolved color value rather than a count; ContextCompat resolves the color
        // resource id the same way on old and new API levels.
        return ContextCompat.getColor(this, 2130968602);
    }
    public static final int getStatusBarIcon() {
       // SDK 8 or lower gives old_car_icon, 11 or higher gives the white icon, and only 9 and 10
       // fall through to status_bar_car; for example, SDK 10 fails both tests.
       int sdk = android.os.Build.VERSION.SDK_INT;
       if (sdk <= 8) {
         return R.drawable.old_car_icon;
       } else if (sdk > 10) {
          return R.drawable.white_status_bar_icon;
       } else {
          return R.drawable.status_bar_car;
       }
    }
    
    public static final int getStatusBarBikeIcon() {
       return R.drawable.white_status_bar_bike_icon;
    }
    
    @Override
    public ee.brivono.framework.mobile.LocationListener2 createMainForm() {
        // Every call builds a new ParkingController from the current intent request;
        // SessionController.start keeps the result as its form.
        ee.brivono.framework.mobile.android.HttpConnection.checkSdk(this, 2131492869);
        return new com.parking.app.ParkingController("/quavemex.res.jpg", getIntentRequest());
    }

    private void createNotificationChannels() {
         // NotificationChannel exists only from API 26; this runs on each resume, and recreating a
         // channel with an existing id does not duplicate it.
         if(android.os.Build.VERSION.SDK_INT >= 26) {
            android.app.NotificationChannel ongoingReminder = new android.app.NotificationChannel("ongoing_reminder", "Ongoing Session", android.app.NotificationManager.IMPORTANCE_DEFAULT);
            ongoingReminder.enableVibration(false);
            // Null sound plus disabled vibration keeps the ongoing-session channel silent, while
            // the high-importance expiry channel keeps the default sound and vibrates.
            ongoingReminder.setSound(null, null);
            android.app.NotificationChannel expireReminder = new android.app.NotificationChannel("expire_reminder", "Session Expiration Reminder", android.app.NotificationManager.IMPORTANCE_HIGH);
            expireReminder.enableVibration(true);
            android.app.NotificationManager nm = getSystemService(android.app.NotificationManager.class);
            nm.createNotificationChannel(ongoingReminder);
            nm.createNotificationChannel(expireReminder);
         }
    }

    public MobileNOWUSMainActivity() {
        // Set before onCreate, so the instance is already cached under "appClassInstance" when the
        // framework starts.
        instance = this;
        ee.brivono.framework.mobile.StringUtil.cachePut("appClassInstance", this);
    }

    @Override
    protected Object getController() {
        return controller;
    }
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onPlaceholder();
        io.a.a.a.c.a(this, new com.crashlytics.android.a_2());

    }

    @Override
    protected void onResume() {
        // Set before super.onResume so code running during the base resume already sees the
        // activity as resumed.
        resumed = true;
        super.onResume();
        createNotificationChannels();
        // Both branches make the same call; only when c() is false is "package_name" also stored.
        if(!com.codename1.l.n.c()) {
            com.codename1.impl.android.d.a((Context) this);
            com.codename1.l.n.d().b("package_name", "us.quavemex");
        } else {
            com.codename1.impl.android.d.a((Context) this);
        }


        if(controller == null) {
            controller = new SessionController();
            if(controller instanceof com.codename1.j.a_2) {
                com.codename1.impl.a_2.a((com.codename1.j.a_2)controller);
            }
        }
        if(controller instanceof com.codename1.j.a_2) {
            com.codename1.impl.android.d.a((com.codename1.j.a_2)controller, this);
        }
        if (controller instanceof com.codename1.g.b_2)        {

            android.content.Intent intent = getIntent();
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("LocalNotificationID"))            {
                String notificationID = intent.getExtras().getString("LocalNotificationID");

                ((com.codename1.g.b_2) controller).a(notificationID);
            }
        }
        
        // Runs after the controller exists, so this registration always follows controller
        // creation.
        com.codename1.l.n.d().a(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        if(controller != null) {
            // Lets the form stop before the current task is snapshotted for run() to restore
            // later.
            controller.pause();
        }
        synchronized(lock) {
            pendingTask2 = com.codename1.l.n.d().y();
        }
        resumed = false;
    }

    @Override
    public void onResult(com.codename1.l.r newPendingTask) {
        synchronized(lock) {
            pendingTask2 = newPendingTask;
        }
    }

    @Override
    public void run() {
        // First call: init, then start creates the form. Later calls with a saved task show it and
        // return, because update returns false and dispose is true. Later calls without one
        // refresh and then reach start.
        if(firstRun) {
            firstRun = false;
            controller.init(this);
        } else {
            boolean dispose = false;
            synchronized(lock){
                if(pendingTask2 != null) {

                    // A task that is current now replaces the one saved in onPause or onResult.
                    com.codename1.l.r currCommand = com.codename1.l.n.d().y();
                    if(currCommand != null) {
                        pendingTask2 = currCommand;
                    }
                    if(pendingTask2 instanceof com.codename1.l.m) {
                        ((com.codename1.l.m)pendingTask2).bN();
                    } else {
                        pendingTask2.bM();
                    }
                    onFormRestored();
                    // Clearing inside the lock means a second run() will not show the same task
                    // again.
                    pendingTask2 = null;
                    setRestorePending(false);
                    dispose = true;
                }
            }

            if(controller!= null && controller.update(this)) {
                return;
            }

            if(dispose) {
                return;
            }
        }
        controller.start(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // While a result is awaited, the saved task and the suspended state are left untouched.
        if(isWaitingForResult()) {
            return;
        }

        synchronized(lock) {
            pendingTask2 = null;
        }
        // A one-element array gives the anonymous runnable a mutable flag it can set.
        final boolean[] done = new boolean[1];
        com.codename1.l.n.d().a(new Runnable() {
            public void run() {
                controller.suspend();
                synchronized(done){
                    try {
                        done[0] = true;
                        done.notify();
                    } catch (Exception err) {}
                }
            }
        });
        while(!done[0]) {
            synchronized(done){
                try {
                    // The 500 ms timeout rechecks the flag, so a notify that fires before wait
                    // begins cannot block this loop forever.
                    done.wait(500);
                } catch (Exception err) {}
            }
        }
        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Posted but not awaited; clearing the form makes the next start build a new one.
        com.codename1.l.n.d().a(new Runnable() {
            public void run() {
                controller.clear();
            }
        });
        com.codename1.impl.android.d.b(this);
        resumed = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean isUrlAllowed(String url) {
        boolean basicCheck = super.isUrlAllowed(url);
        List<String> l = new ArrayList<String>();
        Collections.addAll(l, allowedHosts);
        // Either the base rule or an exact match in allowedHosts is enough.
        return basicCheck || l.contains(url);
    }

    @Override
    public void onAppStart() {
        run();
    }

}
