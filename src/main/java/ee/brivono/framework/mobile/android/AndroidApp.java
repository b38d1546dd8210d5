/*
 * Base activity that turns Android callbacks into one pending "intent request" string, which the
 * shared app code reads through getIntentRequest. Permission results run one-shot Runnables or a
 * BoolListener that callers register beforehand. Activity results, push, NFC and launch intents
 * are each mapped to a named request. Lifecycle hooks pause and resume ConnectionManager and
 * connect or disconnect LocationHelper. It also keeps a location that expires after 20 seconds,
 * and it rate-limits one call. Subclasses supply onAppStart, createMainForm and getController, and
 * run() is the entry that starts the app.
 */
package ee.brivono.framework.mobile.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.codename1.impl.android.LWUITActivity;

import ee.brivono.framework.mobile.Action;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.EventNames;
import ee.brivono.framework.mobile.GpsLocation;
import ee.brivono.framework.mobile.LocationListener2;
import ee.brivono.framework.mobile.LocationObserver;
import ee.brivono.framework.mobile.Marker3;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.android.dialog.ChoiceDialogs;
import ee.brivono.framework.mobile.android.location.LocationCallback;
import ee.brivono.framework.mobile.android.location.WifiCellLocator;
import ee.brivono.framework.mobile.android.render.FontProvider;
import ee.brivono.framework.mobile.android.render.ScaledSizes;
import ee.brivono.framework.mobile.android.share.ShareHelper;
import ee.brivono.framework.mobile.handoff.Handoff;
import ee.brivono.framework.mobile.handoff.PushMessage;
import ee.brivono.framework.mobile.model.ServiceException;
import ee.brivono.framework.mobile.net.BoolListener;
import ee.brivono.framework.mobile.net.ErrorHandler;
import ee.brivono.framework.mobile.net.ScannedCard;

import io.card.payment.CardType;
import io.card.payment.CreditCard;

import java.io.IOException;
import java.lang.reflect.Method;

import org.xml.sax.SAXException;

public abstract class AndroidApp extends LWUITActivity implements Runnable {
    /**
     * Stores the index under the same preference file and key that the request-code-103 branch of
     * onActivityResult reads back, so it must be written before that activity result arrives.
     */
    static void saveImageIndex(Activity activity, int imageIndex) {
        SharedPreferences prefs = activity.getSharedPreferences("photoTakingStore", MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();
        prefsEdit.putInt("imageIndex", imageIndex);
        prefsEdit.apply();
    }

    public void onPlaceholder() {}

    /**
     * Only one receiver is kept: registerActionReceiver unregisters the previous one, and
     * onDestroy unregisters the current one.
     */
    private BroadcastReceiver receiver;
    private Marker3 listener;

    /**
     * One-shot listener for permission request code 101; it is cleared before it is called, so
     * each registration is answered at most once.
     */
    private BoolListener resultCallback;

    /**
     * The handler is installed on MobileApp from the constructor, so each new instance replaces
     * the one set by an earlier instance.
     */
    public AndroidApp() {
        // When the handler runs, it opens a connection to a fixed address through
        // ConnectionManager and then dismisses any open choice dialog; a connection failure is
        // printed and does not stop the dismissal.
        MobileApp.setHandler(new Action() {
            @Override
            public void perform() {
                try {
                    ConnectionManager.openConnection("https://systemRestarted");
                } catch (Exception ex) {
                    ex.printStackTrace(System.out);
                }

                ChoiceDialogs.dismissDialog();
            }
        });

        // Starts with no pending request, no queued permission actions and a zero throttle time,
        // so the first showThrottledToast call always passes.
        intentRequest = null;
        pendingIntentRequest = null;
        locationPermissionAction = null;
        cameraPermissionAction = null;
        pendingSync = null;
        lastFetchTime = null;
        lastToastTime = 0;
    }

    public static void logException(Exception ex) {
        if (ex != null) {
            ex.printStackTrace(System.out);
        }
    }

    public void setResultCallback(BoolListener resultCallback) {
        this.resultCallback = resultCallback;
    }

    /**
     * Runs only if request 97 is granted, and is cleared after it has run.
     */
    private Runnable locationPermissionAction;

    public void setLocationPermissionAction(Runnable locationPermissionAction) {
        this.locationPermissionAction = locationPermissionAction;
    }

    /**
     * Cleared before it runs, so it fires once per registration, granted or not.
     */
    private Runnable cameraPermissionAction;

    public void setCameraPermissionAction(Runnable cameraPermissionAction) {
        this.cameraPermissionAction = cameraPermissionAction;
    }

    /**
     * Runs once, and only when request 100 is granted.
     */
    private Runnable grantedAction;

    public void setGrantedAction(Runnable grantedAction) { this.grantedAction = grantedAction; }

    @Override
    public void onRequestPermissionsResult
            (int requestCode,
             String permissions[], int[] grantResults) {

        // Any exception thrown by a callback is caught and printed, so a failing action cannot
        // break the permission callback.
        try {
            switch (requestCode) {
                // Request 97 keeps its action when the permission is denied, so a later grant for
                // the same code can still run it.
                case 97: {
                    if (isPermissionGranted(grantResults)) {
                        if (locationPermissionAction != null) {
                            locationPermissionAction.run();
                            locationPermissionAction = null;
                        }
                    }
                }
                break;
                case 98: {
                    if (cameraPermissionAction != null) {
                        // The field is copied and cleared before run(), so an action that
                        // re-registers itself during run() is not wiped afterwards.
                        Runnable cameraPermissionAction = this.cameraPermissionAction;
                        this.cameraPermissionAction = null;
                        cameraPermissionAction.run();
                    }
                }
                break;
                case 106: {
                    if (phonePermissionAction != null)
                        phonePermissionAction.run();
                }
                break;
                // Request 101 reports both outcomes to the listener, unlike 97 and 100, which act
                // only when the permission is granted.
                case 101: {
                    if (resultCallback != null) {
                        BoolListener rb = resultCallback;
                        resultCallback = null;

                        rb.onChanged(isPermissionGranted(grantResults));
                    }
                }
                break;
                case 100: {
                    if (isPermissionGranted(grantResults)) {
                        if (grantedAction != null) {
                            Runnable action = this.grantedAction;
                            this.grantedAction = null;
                            action.run();
                        }
                    }
                }
                break;
                case 99: {
                    Runnable r;
                    if ((r = pendingTask) != null) {
                        pendingTask = null;
                        r.run();
                    }
                }
                break;
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    private Runnable phonePermissionAction;

    /**
     * Looks only at the first result: a null or empty array counts as denied, and any later
     * entries are ignored.
     */
    public static boolean isPermissionGranted(int[] grantResults) {
        return
                grantResults != null && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Last location handed in by setSession; readers go through getSession, so an entry older than
     * 20 seconds reads as null.
     */
    private GpsLocation session;

    private LocationObserver sessionListener;
    private int savedState;
    private ScannedCard scannedCard;

    /**
     * The waiting listener is notified on every call and stays registered, so it sees each later
     * session as well.
     */
    public void setSession(GpsLocation session) {
        this.session = session;

        if (sessionListener != null) {
            sessionListener.onLocationChanged(session);
        }
    }

    /**
     * Returns a fresh location at once; otherwise it registers the listener and returns null, and
     * the listener gets the value on the next setSession.
     */
    public GpsLocation requestSession(LocationObserver listener) {
        GpsLocation loc = getSession();

        if (loc != null) {
            return loc;
        }

        sessionListener = listener;
        return null;
    }

    public GpsLocation getSession() {
        GpsLocation session2 = session;

        if (session2 != null && isSessionExpired(session2.getTime())) {
            session2 = null;
        }

        return session2;
    }

    /**
     * Expired means older than 20 seconds: a time 25 s before now is expired, one 5 s before now
     * is not.
     */
    private static boolean isSessionExpired(long time) {
        return time < System.currentTimeMillis() - 20 * 1000;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops location updates that are still pending so they are not delivered while the
        // activity is paused.
        if (pendingSync != null) {
            LocationHelper.removeLocationUpdates(pendingSync);
            pendingSync = null;
        }

        // The logger class is found by name at run time, so the activity still works when that
        // library is absent; any lookup or call failure is printed.
        if (facebookEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                Class loggerClass = Class.forName("com.facebook.appevents.AppEventsLogger");
                Method m = loggerClass.getMethod("deactivateApp", Context.class);
                m.invoke(null, this);
            } catch(Exception ex) {
                ex.printStackTrace(System.out);
            }
        }

        // Pending connection tasks and the current request are dropped before pausing, so a
        // request that has not been read is lost once the activity pauses.
        ConnectionManager.clearPendingTasks();
        intentRequest = null;
        ConnectionManager.pause();
    }

    /**
     * Typefaces are cached in static fields, so every provider that registerFonts creates shares
     * them after the first load.
     */
    private static Typeface regularTypeface;
    private static Typeface boldTypeface;

    public static void registerDefaultFonts() {
        registerFonts(1.0d);
    }

    public static void registerFonts(final double scale) {
        ScaledSizes.setProvider(new FontProvider() {
            @Override
            public Typeface loadTypeface(Activity activity, String filepath, int style) {
                // Only BOLD gets the bold face; every other style, including ITALIC, gets the
                // regular one.
                if (style == Typeface.BOLD) {
                    if (boldTypeface == null) {
                        boldTypeface = Typeface.createFromAsset(activity.getAssets(), "InfoDisplayComp-Bold.ttf");
                    }

                    return boldTypeface;
                } else {
                    if (regularTypeface == null) {
                        regularTypeface = Typeface.createFromAsset(activity.getAssets(), "InfoDisplayComp.ttf");
                    }

                    return regularTypeface;
                }
            }

            @Override
            public double getScale() {
                return scale;
            }

            // Sizes above 14 are reduced by one: 16 becomes 15, while 14 stays 14.
            @Override
            public int scaleValue(int value) {
                if (value > 14) {
                    --value;
                }

                return value;
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The intent is parsed before the superclass handles it, so intentRequest is already
        // updated when the framework reacts to the new intent.
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The current activity is cleared first, and the header source is then set from this
        // activity's resources before the launch intent is parsed.
        NOWApplication.clearCurrentActivity();
        // X-Parking-* settings the app's string resources hold (XParkingServiceURL ...).
        ee.brivono.framework.mobile.MobileApp.setHeaderSource(AndroidHelper.createParkingTextResolver(this));
        Intent i = getIntent();

        if (i != null) {
            handleIntent(i);
        }
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // The action must end with the marker and have a non-empty prefix; for
            // "abc.showPushNotification" the prefix is "abc.", and the extras are read as
            // "abc.viewPushMessage" and "abc.viewPushTitle".
            if (action != null && action.endsWith("showPushNotification")) {
                int idx;

                if ((idx = action.indexOf("showPushNotification")) > 0) {
                    String prefix = action.substring(0, idx);
                    Bundle bundle = intent.getExtras();

                    if (bundle != null) {
                        String message = bundle.getString(prefix + "viewPushMessage");

                        if (message != null) {
                            String title = bundle.getString(prefix + "viewPushTitle");
                            // A push with a message is handed off and returns early, so
                            // intentRequest keeps its earlier value.
                            Handoff.offer(new PushMessage(title, message));
                            return;
                        }
                    }
                }
            }

            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                Uri data = intent.getData();

                if (data != null) {
                    // An NFC tag URI becomes a request such as "nfc:" followed by the URI; a tag
                    // without data clears the request.
                    intentRequest = "nfc:" + data;
                    pendingIntentRequest = intentRequest;
                } else {
                    intentRequest = null;
                    pendingIntentRequest = null;
                }

                return;
            } else if ("closeAppForGood".equals(intent.getAction())) {
                finish();
            }
        }

        Bundle i = intent.getExtras();

        if (i != null) {
            // The key is built from the runtime class's package, so for a subclass it is that
            // subclass's package name plus ".intentRequest".
            intentRequest = i.getString(getClass().getPackage().getName() + ".intentRequest");
            pendingIntentRequest = intentRequest;
        } else {
            intentRequest = null;
            pendingIntentRequest = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (facebookEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                Class loggerClass = Class.forName("com.facebook.appevents.AppEventsLogger");
                Method m = loggerClass.getMethod("activateApp", Context.class);
                m.invoke(null, this);
            } catch(Exception ex) {
                ex.printStackTrace(System.out);
            }
        }

        ConnectionManager.resume();
    }

    public String getIntentRequest() {
        return intentRequest;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when setActive(true) returns true; otherwise default handling
        // applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // See the existing note; when setActive(true) returns true, the back key is consumed
            // here.
            if (ConnectionManager.setActive(true)) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The state returned by connect is kept so that onStop passes the same value back to
        // disconnect.
        savedState = LocationHelper.connect(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocationHelper.disconnect(this, savedState);
    }

    public void setListener(Marker3 listener) {
        this.listener = listener;
    }

    /**
     * Packs an exception into intent extras that reportException unpacks. The message falls back
     * to toString() and is cut to 100 characters. Extras record whether it is a ServiceException
     * (with its detail as "psrUrl"), an IOException or a SAXException.
     */
    public static Intent buildExceptionIntent(Exception ex) {
        Intent data = new Intent();

        if (ex == null) {
            data.putExtra("exMessage", "very strange: ex == null");
        } else {
            boolean isBackendEx = ex instanceof ServiceException;
            data.putExtra("isBackendEx", isBackendEx);
            String message = ex.getMessage();

            if (message == null) {
                message = ex.toString();
            }

            data.putExtra("exMessage", message.length() > 100 ? message.substring(0, 100) : message);

            if (isBackendEx) {
                String detail = ((ServiceException) ex).getDetail();

                if (detail != null) {
                    data.putExtra("psrUrl", detail);
                }
            }

            data.putExtra("isIOEx", ex instanceof IOException);
            data.putExtra("isSAXEx", ex instanceof SAXException);
        }

        return data;
    }

    /**
     * Copies the "authAuthToken" extra into MobileApp.setAppName when it is present; a missing
     * extra leaves the app name unchanged.
     */
    private void handleAuthIntent(Intent data) {
        if (data != null) {
            String authToken = data.getStringExtra("authAuthToken");

            if (authToken != null) {
                MobileApp.setAppName(authToken);
            }
        }
    }

    /**
     * Returns the card once and then clears it, so a second call returns null until another scan
     * result arrives.
     */
    public ScannedCard consumeScannedCard() {
        ScannedCard card = scannedCard;
        scannedCard = null;
        return card;
    }

    /**
     * Both fields always receive the same value; setIntentRequest and handleIntent assign them
     * together.
     */
    private String intentRequest;
    private String pendingIntentRequest;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result codes other than 94 and 95 for request 93 fall through to the checks below, which
        // have no branch for 93.
        if (requestCode == 93) {
            d(false);

            if (resultCode == 94) {
                setIntentRequest("zendeskRequestError");
                return;
            } else if (resultCode == 95) {
                setIntentRequest("zendeskRequestFinished");
                return;
            }
        }

        // Requests 81 and 87 always pass auth data first, so the token is applied even when no
        // route below matches.
        if (requestCode == 81 || requestCode == 87) {
            d(false);
            if (data != null)
                handleAuthIntent(data);
        }

        // A selected tab overrides the other 81 and 87 routes, but only when result code 83
        // carries a "selTab" extra.
        if ((requestCode == 81 || requestCode == 87) &&
                resultCode == 83 && data != null) {
            String tabIndex = data.getStringExtra("selTab");
            if (tabIndex != null) {
                setIntentRequest(EventNames.nativeTabOpenedKey(tabIndex));
                return;
            }
        }

        if (requestCode == 81) {
            if (resultCode == 77) {
                setIntentRequest("mapRentalCar");
                return;
            } else if (resultCode == 78) {
                setIntentRequest("mapAssetSelected");
                return;
            } else if (resultCode == 79) {
                setIntentRequest("mapRegisterClicked");
                return;
            } else if (resultCode == 80) {
                setIntentRequest("mapLoginClicked");
                return;
            } else if (resultCode == 102) {
                setIntentRequest("mapEnterManually");
                return;
            } else if (resultCode == 105) {
                setIntentRequest("openRoutePlanner");
                return;
            } else if (resultCode == 82 && data != null) {
                // A missing "mapFlow" extra defaults to -1 and sets no request, while index 0 is
                // accepted.
                int mapFlowIndex = data.getIntExtra("mapFlow", -1);

                if (mapFlowIndex >= 0) {
                    setIntentRequest(EventNames.mapBackPressedKey(mapFlowIndex));
                    return;
                }
            } else if (resultCode == 84) {
                reportException(data);
                setIntentRequest("mapException");
                return;
            } else if (resultCode == 85 && data != null) {
                int mapFlowIndex = data.getIntExtra("mapFlow", -1);

                if (mapFlowIndex >= 0) {
                    setIntentRequest(EventNames.mapUpperLogoPressedKey(mapFlowIndex));
                    return;
                }
            }
        } else if (requestCode == 87 && data != null) {
            int webFlowIndex = data.getIntExtra("webFlow", -1);

            // The web routes need "webFlow" to be above 0, so index 0 and a missing extra (-1) set
            // no request.
            if (webFlowIndex > 0) {
                if (resultCode == 88) {
                    setIntentRequest(EventNames.webBackPressedKey(webFlowIndex));
                    return;
                } else if (resultCode == 89) {
                    reportException(data);
                    setIntentRequest(EventNames.webExceptionKey(webFlowIndex));
                    return;
                } else if (resultCode == 90) {
                    setIntentRequest(EventNames.webUpperLogoPressKey(webFlowIndex));
                    return;
                } else if (resultCode == 92) {
                    String loadedUrl = data.getStringExtra("webLoadedUrl");

                    if (loadedUrl != null) {
                        String openedFromForm = data.getStringExtra("openedFromForm");
                        setIntentRequest(EventNames.buildLoadedUrlKey(webFlowIndex, loadedUrl, openedFromForm));
                        return;
                    }
                }
            }
        }

        if (requestCode == 74) {
            d(false);
            ScannedCard card = null;

            if (data != null && data.hasExtra("io.card.payment.scanResult")) {
                CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");

                if (scanResult != null) {
                    CardType cardType = scanResult.getCardType();
                    // Card types other than the four listed map to 0.
                    int type = 0;

                    if (cardType == CardType.AMEX) {
                        type = 1;
                    } else if (cardType == CardType.VISA) {
                        type = 2;
                    } else if (cardType == CardType.MASTERCARD) {
                        type = 3;
                    } else if (cardType == CardType.DISCOVER) {
                        type = 4;
                    }

                    card = new
                            ScannedCard(type, scanResult.cardNumber,
                            scanResult.expiryMonth, scanResult.expiryYear,
                            scanResult.cvv);
                }
            }

            // The soft keyboard is hidden, and the window is set to keep it hidden, before the
            // scan result is published.
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

            if (imm != null) {
                View view = getCurrentFocus();
                
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }

            Window window = getWindow();
            
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

            // The card is stored before the request is set, so a reader that reacts to
            // "cardScanResult" can fetch it with consumeScannedCard; a cancelled or empty scan
            // stores null.
            scannedCard = card;
            setIntentRequest("cardScanResult");
            return;
        }

        if (requestCode == 75) {
            // The Bluetooth enable callback is disposed whatever the result code is.
            Disposable listener = BluetoothBridge.getEnableCallback();
            
            if (listener != null) {
                listener.dispose();
            }
        } else if (requestCode == 76) {
            if (resultCode == RESULT_OK) {
                setIntentRequest("imageCaptureResult");
            }
        } else if (requestCode == 103) {
            SharedPreferences prefs = getSharedPreferences("photoTakingStore", MODE_PRIVATE);
            int result = prefs.getInt("imageIndex", -1);
            // Combines the saved image index with 1 for RESULT_OK and 0 otherwise: index 3 that
            // succeeded gives "onPhotoTaken3_1", and an unsaved index gives "onPhotoTaken-1_0".
            setIntentRequest("onPhotoTaken" + result + '_' + (resultCode == RESULT_OK ? 1 : 0));
        } else if (requestCode == 104) {
            ShareHelper.shareStoredPhoto(this);
        } else if (requestCode == 107) {
            if (resultCode == RESULT_OK && data != null) {
                Uri imageUri = data.getData();
                if (imageUri != null)
                    ShareHelper.shareImage(this, imageUri);
            }
        } else if (requestCode == 108) {
            String imageUri = null;

            if (resultCode == RESULT_OK && data != null) {
                Uri uri = data.getData();
                if (uri != null)
                    imageUri = uri.toString();
            }

            // A cancelled pick or a missing URI still sets "onPhotoChosen", but with nothing after
            // it.
            setIntentRequest("onPhotoChosen" + (imageUri == null ? "" : imageUri));
        }
    }

    /**
     * Rebuilds the flags written by buildExceptionIntent and passes them to the application's map
     * file provider; it assumes the application object is a NOWApplication.
     */
    private void reportException(Intent intent) {
        if (intent != null) {
            boolean isBackendEx = intent.getBooleanExtra("isBackendEx", false);
            String message = intent.getStringExtra("exMessage");
            String psrUrl = intent.getStringExtra("psrUrl");
            boolean isIOEx = intent.getBooleanExtra("isIOEx", false);
            boolean isSAXEx = intent.getBooleanExtra("isSAXEx", false);
            NOWApplication app = (NOWApplication) getApplication();
            app.getMapFileProvider().setSession(new ErrorHandler(isBackendEx, message, psrUrl, isIOEx, isSAXEx));
        }
    }

    private void setIntentRequest(String value) {
        pendingIntentRequest = value;
        intentRequest = pendingIntentRequest;
    }

    /**
     * The same receiver is registered once for each action, and any previously registered receiver
     * is unregistered first.
     */
    public void registerActionReceiver(BroadcastReceiver receiver,
                                       String actionMain, String branchedAction) {
        if (this.receiver != null) {
            unregisterReceiver(this.receiver);
            this.receiver = null;
        }

        this.receiver = receiver;
        IntentFilter intentFilter = new IntentFilter(actionMain);
        registerReceiver(this.receiver, intentFilter);
        intentFilter = new IntentFilter(branchedAction);
        registerReceiver(this.receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        super.onDestroy();
    }

    public static boolean isGingerbreadOrLater() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Throwable is caught, so a failing crash-reporter registration is printed instead of stopping
     * start-up.
     */
    public static void initPlatform() {
        try {
            if (isGingerbreadOrLater()) {
                CrashReporter.register();
            }
        } catch(Throwable ex) {
            ex.printStackTrace();
        }
    }

    public static void noOp() {
    }

    @Override
    public void run() {
        // The instance is cached under "appClassInstance" before onAppStart runs, so the start
        // code can already look it up.
        StringUtil.cachePut("appClassInstance", this);
        onAppStart();
    }

    public abstract void onAppStart();

    /**
     * Builds the app's main form controller; SessionController calls it when the app starts.
     */
    public abstract LocationListener2 createMainForm();

    protected abstract Object getController();

    private Runnable pendingTask;

    private Long lastFetchTime;

    /**
     * Uses the same 20-second limit as getSession, and returns null when the value is missing or
     * older than that.
     */
    public Long getLastFetchTime() {
        Long l = lastFetchTime;

        if (l != null && isSessionExpired(l)) {
            l = null;
        }

        return l;
    }

    private long lastToastTime;

    public void showThrottledToast(int resId) {
        long time = System.currentTimeMillis();

        // Only one call in 20000 ms passes: a call 5 s after the previous one that passed is
        // ignored, and one 25 s after it goes through.
        if (time - lastToastTime >= 20000L) {
            lastToastTime = time;
            WifiCellLocator.locate(this, getString(resId));
        }
    }

    private LocationCallback pendingSync;

    public static boolean debugEnabled;
    /**
     * Gates the reflective logger calls in onPause and onResume.
     */
    public static boolean facebookEnabled;
}
