/*
 * Dispatches named native commands from the cross-platform UI layer to Android APIs and hands back
 * their results. NowUiFactory is the protocol handler for "now-ui"; each query it opens becomes a
 * new NativeCommandHandler, and run2 reads the command name and any URL-style parameters from that
 * query, plus a typed object from its data argument. Most commands get the current activity from
 * the StringUtil cache under "appClassInstance", so that entry must be set before they run. Some
 * commands work in pairs over shared state: register state goes through one SharedPreferences
 * file, the loading flag through ComponentDispatcher, downloaded aliases through one private file,
 * and scanned cards through the app object.
 */
package ee.brivono.framework.mobile.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.codename1.impl.android.LWUITActivity;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.access.JwtIdentity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.sdk.network.UploadProvider;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.KeyValue;
import ee.brivono.framework.mobile.Marker3;
import ee.brivono.framework.mobile.NamedCallback;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.android.dialog.ChoiceDialogs;
import ee.brivono.framework.mobile.android.datepicker.DatePickerComponent;
import ee.brivono.framework.mobile.android.images.ImageActionHandler;
import ee.brivono.framework.mobile.android.network.HttpJsonClient;
import ee.brivono.framework.mobile.android.share.ShareHelper;
import ee.brivono.framework.mobile.android.permission.PermissionHelper;
import ee.brivono.framework.mobile.android.zendesk.BaseZendeskOpenActivity;
import ee.brivono.framework.mobile.android.zendesk.ZendeskSettings;
import ee.brivono.framework.mobile.cache.SettingsStore;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.menu.TitleSetter;
import ee.brivono.framework.mobile.menu.UiUtils;
import ee.brivono.framework.mobile.net.Account2;
import ee.brivono.framework.mobile.net.BoolListener;
import ee.brivono.framework.mobile.net.DatedValue;
import ee.brivono.framework.mobile.net.EmailData;
import ee.brivono.framework.mobile.net.FeedbackData;
import ee.brivono.framework.mobile.net.Job;
import ee.brivono.framework.mobile.net.NamedJob;
import ee.brivono.framework.mobile.net.ShareSpec;
import ee.brivono.framework.mobile.ui2.ComponentDispatcher;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Executes native "now-ui" commands; the command name is the part after ':' in the query path.
 */
public class NativeCommandHandler implements Task {
    
    /**
     * Full query string as handed to the protocol handler, including the part after '?'; run2
     * parses it again on each call.
     */
    private String query;
    /**
     * Passed to the Zendesk session setup; openZendesk also takes the class of the activity it
     * starts from config.clearPendingTasks().
     */
    private ee.brivono.framework.mobile.android.ZendeskConfig config;
    
    
    /**
     * Stores both values as given; nothing is parsed until run2 runs.
     */
    public NativeCommandHandler(String query, ee.brivono.framework.mobile.android.ZendeskConfig config){
        this.query = query;
        this.config = config;
    }
    
    
    /**
     * Only constructs the factory for the "now-ui" protocol with the given config; no reference to
     * it is kept here.
     */
    public static void registerNowUi(ee.brivono.framework.mobile.android.ZendeskConfig config) {
        new NowUiFactory("now-ui", config);
    }
    
    /**
     * Opens the system location-source settings screen through the given activity; the caller
     * needs a live Activity to start it.
     */
    public static void openLocationSettings(Activity context) {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }
    
    @Override
    public Object run2(Object data) throws Exception {
        // The query is split once at '?' into at most two pieces. For a query like
        // "now-ui:dial?phoneNumber=555", parts[0] is "now-ui:dial" and parts[1] is
        // "phoneNumber=555". Commands that read parts[1] need a '?' in the query.
        String[] parts = StringUtil.splitLimited(query, "?", 2);
        String arguments = parts[0];
        // The command name is the second ':'-separated token of the part before '?', so
        // "now-ui:dial" gives "dial". The query needs at least one ':'. Commands are then matched
        // in turn by exact string equality, and an unknown name falls through to the final null.
        String command = StringUtil.splitTokens(arguments, ":")[1];
        
        if ("openCombobox".equals(command)) {
            // The data object is passed on to ChoiceDialogs with the flag true;
            // forceCloseOpenCombobox below closes the dialog again through
            // ChoiceDialogs.dismissDialog.
            ChoiceDialogs.showChoiceFlow((com.codename1.l.h_2)data, true);
            return null;
        }
        
        if ("forceCloseOpenCombobox".equals(command)) {
            ChoiceDialogs.dismissDialog();
            return null;
        }
        
        // These fixed answers (false, false, 0) describe the Android layout to the shared UI code;
        // they do not depend on data.
        if ("isWithTransparentTitle".equals(command)) {
            return Boolean.FALSE;
        }
        
        if ("isRegularIPad".equals(command)) {
            return Boolean.FALSE;
        }
        
        if ("getStatusBarBackDrawHeight".equals(command)) {
            return 0;
        }
        
        if ("setHintUIUI".equals(command)) {
            com.codename1.l.ai hintCnt = (com.codename1.l.ai)data;
            // Parameters come from the query, not from data. For
            // "align=center&uiui=Hello%20World", the title becomes "Hello World" after URL
            // decoding, while align is passed through as "center" without decoding.
            Hashtable h = StringUtil.parseTable(parts[1], "&", "=");
            String val = (String)h.get("align");
            String uiuiU = (String)h.get("uiui");
            String title = URLDecoder.decode(uiuiU, "utf-8");
            TitleSetter.setTitle(hintCnt, title, val);
            return null;
        }
        
        if ("openGpsSettings".equals(command)) {
            // Requires the cached app instance to be an Activity; a missing entry makes
            // openLocationSettings fail on the null context.
            Activity context = (Activity)StringUtil.cacheGet("appClassInstance");
            openLocationSettings(context);
            return null;
        }
        
        if ("urldecode".equals(command)) {
            String str = (String)data;
            // URL-decodes the data string as UTF-8; '+' also becomes a space, so "a+b%21" yields
            // "a b!".
            return URLDecoder.decode(str, "utf-8");
        }
        
        if ("openApp".equals(command)) {
            Activity context = (Activity)StringUtil.cacheGet("appClassInstance");
            // Expects a Hashtable with a "packageName" entry, and "errorMissing" for the failure
            // message. Every entry, those two included, is copied as a String extra onto the
            // launch intent, so all values must be Strings.
            Hashtable h = (Hashtable)data;
            PackageManager pm = context.getPackageManager();
            String packageName = (String)h.get("packageName");
            // Returns null when no launchable activity exists for the package (for example, it is
            // not installed); that case throws errorMissing as the message of the exception that
            // run2 passes to its caller.
            Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                // NEW_TASK starts the other app in its own task instead of on top of this app's
                // back stack.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                for(Iterator iter = h.entrySet().iterator(); iter.hasNext(); ) {
                    Map.Entry en = (Map.Entry)iter.next();
                    launchIntent.putExtra((String)en.getKey(), (String)en.getValue());
                }
                context.startActivity(launchIntent);
            } else {
                String errorMessage = (String)h.get("errorMissing");
                throw new Exception(errorMessage);
            }
            return null;
        }
        
        if ("setFormToLoadingMode".equals(command)) {
            com.codename1.l.r f = (com.codename1.l.r)data;
            // The loading flag is one value held in ComponentDispatcher and shared by all forms;
            // setFromToNotLoadingMode clears it and isFormInLoadingMode reads it back.
            ComponentDispatcher.setEnabled(true);
            return null;
        }
        
        if ("isFormInLoadingMode".equals(command)) {
            com.codename1.l.r f = (com.codename1.l.r)data;
            return new Boolean(ComponentDispatcher.isEnabled());
        }
        
        if ("setFromToNotLoadingMode".equals(command)) {
            com.codename1.l.r f = (com.codename1.l.r)data;
            ComponentDispatcher.setEnabled(false);
            return null;
        }
        
        if ("setFormLoadingModeSpinnerButtons".equals(command)) {
            // Expects an array that ComponentDispatcher keeps for its loading-mode handling.
            ComponentDispatcher.setForms((com.codename1.l.d_2[])data);
            return null;
        }
        
       
        
        if ("dial".equals(command)) {
            Hashtable h = StringUtil.parseTable(parts[1], "&", "=");
            // The number is URL-decoded from the query, so "phoneNumber=%2B3725551234" dials
            // "+3725551234". ACTION_DIAL only opens the dialer with the number filled in; the user
            // still places the call.
            String phoneNumber = URLDecoder.decode((String)h.get("phoneNumber"),"utf-8");
            Activity context = (Activity)StringUtil.cacheGet("appClassInstance");
            context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
            return null;
        }
        
        // Both dialing and SMS support come down to the same telephony feature check in
        // hasTelephony.
        if ("isDialSupported".equals(command) || "isSMSSupported".equals(command)) {
            Activity context = (Activity)StringUtil.cacheGet("appClassInstance");
            if (hasTelephony(context)) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        
        if ("email".equals(command)) {
            String to;
            String sub;
            String mess;
            // Takes the address, subject and body from an EmailData object when one is passed;
            // otherwise it reads emailTo, subject and message from the query. In the query case
            // all three keys must be present, because each is decoded directly.
            if (data instanceof EmailData) {
                EmailData ed = (EmailData)data;
                to = ed.getTo();
                sub = ed.getSubject();
                mess = ed.getMessage();
            } else {
                Hashtable h = StringUtil.parseTable(parts[1], "&", "=");
                to = URLDecoder.decode((String)h.get("emailTo"), "utf-8");
                sub = URLDecoder.decode((String)h.get("subject"), "utf-8");
                mess = URLDecoder.decode((String)h.get("message"), "utf-8");
            }
            
            StringBuilder emailTo = new StringBuilder(to + ";");
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:" + emailTo.toString() + "?subject=" + Uri.encode(sub) + "&body=" + Uri.encode(mess)));
            Activity context = (Activity)StringUtil.cacheGet("appClassInstance");
            // A chooser with a localized title lets the user pick the mail app; CLEAR_TOP is added
            // to the chooser intent.
            Intent chooseIntent = Intent.createChooser(emailIntent, UiUtils.localize("chooseYourPressedEmailApp"));
            chooseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(chooseIntent);
            return null;
        }
        
        if ("isCreditCardScanningSupported".equals(command)) {
            // Support only depends on the platform level: API 8 (FROYO) or higher reports true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
        
        if ("scanCreditCard".equals(command)) {
            // The listener is set on the app object before the scanner starts, so the scan result
            // has somewhere to go; getAndResetLastCardScanResult later takes the stored card from
            // the same object.
            Marker3 callback =  (Marker3)data;
            AndroidApp context = (AndroidApp)StringUtil.cacheGet("appClassInstance");
            context.setListener(callback);
            CardScanner.start(context);
            return null;
        }
        
        if ("showShadedForm".equals(command) || "hideFormShade".equals(command)) {
            return null;
        }
        
        if ("yelp".equals(command)) {
            // Passes the pair's value on to the framework call shown; the key is not used here.
            KeyValue kv = (KeyValue)data;
            com.codename1.l.n.d().b(kv.getValue());
            return null;
        }
        
        if ("getDeviceLineNumber".equals(command)) {
            Activity context = (AndroidApp)StringUtil.cacheGet("appClassInstance");
            // getLine1Number can return null or an empty string when the SIM does not expose the
            // number, and that value goes to the caller unchanged.
            TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return mTelephonyMgr.getLine1Number();
        }
        
        // Flattens the SettingsStore into the private "registerState" preferences file with
        // indexed keys. Booleans are stored under "booleans" (count), then "0b"/"0bn", "1b"/"1bn"
        // and so on for value and name; strings use "strings", "is" and "isn". Two flags and one
        // param produce booleans=2, 0b, 0bn, 1b, 1bn, strings=1, 0s, 0sn.
        if ("saveRegisterState".equals(command)) {
            SettingsStore store = (SettingsStore)data;
            Activity activity = (Activity)StringUtil.cacheGet("appClassInstance");
            SharedPreferences.Editor editor = activity.getSharedPreferences("registerState", 0).edit();
            MapStore flags = store.getFlags();
            // The keys are copied into a list first so that each one gets a stable index, used for
            // both its value key and its name key.
            Enumeration en = flags.keys();
            List<String> keyArray = new ArrayList<String>();
            while(en.hasMoreElements()) {
                String next = (String)en.nextElement();
                keyArray.add(next);
            }
            editor.putInt("booleans", keyArray.size());
            for(int iter = 0 ; iter < keyArray.size();iter++) {
                String curr = keyArray.get(iter);
                Boolean value = (Boolean)flags.get(curr);
                editor.putBoolean(iter + "b", value.booleanValue());
                editor.putString(iter + "bn", curr);
            }
            
            MapStore params = store.getParams();
            en = params.keys();
            List<String> paramsKeyArray = new ArrayList<String>();
            while(en.hasMoreElements()) {
                String next = (String)en.nextElement();
                paramsKeyArray.add(next);
            }
            editor.putInt("strings", paramsKeyArray.size());
            for(int iter = 0 ; iter < paramsKeyArray.size();iter++) {
                String curr = paramsKeyArray.get(iter);
                String value = (String)params.get(curr);
                editor.putString(iter + "s", value);
                editor.putString(iter + "sn", curr);
            }
            
            // commit writes synchronously, so the state is on disk before the command returns;
            // keys left over from an earlier, longer save stay in the file but are ignored because
            // the counts bound the reads.
            editor.commit();
            return null;
        }

        // Rebuilds a SettingsStore over the given Storage from the keys written by
        // saveRegisterState. On a first run both counts default to 0, so an empty store comes
        // back.
        if ("getRegisterFlowState".equals(command)) {
            Storage storage = (Storage)data;
            Activity activity = (Activity)StringUtil.cacheGet("appClassInstance");
            SharedPreferences editor = activity.getSharedPreferences("registerState", 0);
            SettingsStore store = new SettingsStore(storage);
            int count = editor.getInt("booleans", 0);
            for(int iter = 0 ; iter < count ; iter++) {
                // Indexes without a stored name are skipped; a boolean whose value key is missing
                // reads as false.
                String name = editor.getString(iter + "bn", null);
                if(name != null) {
                    store.setBoolean(name, editor.getBoolean(iter + "b", false));
                }
            }
            count = editor.getInt("strings",0);
            for(int iter = 0 ; iter < count ; iter++) {
                String name = editor.getString(iter + "sn", null);
                if(name != null) {
                    String value = editor.getString(iter + "s", null);
                    // A string entry is restored only when both its name and its value exist, so
                    // no null values reach the store.
                    if(value != null) {
                        store.setString(name, value);
                    }
                }
            }
            return store;
        }
        
        if ("testCrash".equals(command)) {
            throw new RuntimeException("This is a test crash");
        }
        
        if ("setFocusLostListener".equals(command)) {
            return null;
        }
        
        if ("rateApp".equals(command)) {
            Activity context = (Activity)StringUtil.cacheGet("appClassInstance");
            // Data is a URL string opened with ACTION_VIEW, so the system chooses the handling app
            // from the URL scheme.
            String url = (String)data;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
            return null;
        }
        
        if ("showToastMessage".equals(command)) {
            final Activity context = (Activity)StringUtil.cacheGet("appClassInstance");
            final String message = (String)data;
            // Toasts must be created on a thread with a Looper, so the message is posted to the
            // activity's UI thread, and the command returns before it is shown.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
            });
            return null;
        }
        
        if ("queryAliases".equals(command)) {
            // The download runs on a new thread and the command returns at once. The callback's
            // name is used as the source passed to HttpJsonClient, and the result is saved as the
            // private file "customLocales.res". run() reports success and fail(err) reports any
            // exception.
            final NamedCallback callback = (NamedCallback)data;
            new Thread() {
                
                @Override
                public void run() {
                    Activity context = (Activity)StringUtil.cacheGet("appClassInstance");
                    try {
                        HttpJsonClient.downloadFile(context, callback.getName(), "customLocales.res");
                        callback.run();
                    } catch(Exception err) {
                        callback.fail(err);
                    }
                }
            }.start();
            return null;
        }
        
        if ("getAliasesInputStream".equals(command)) {
            Activity context = (Activity)StringUtil.cacheGet("appClassInstance");
            // Reads the file written by queryAliases; before any download has finished,
            // openFileInput throws FileNotFoundException, which run2 passes on to its caller.
            return context.openFileInput("customLocales.res");
        }
        
        if ("resetButtonLastClickTime".equals(command)) {
            com.codename1.l.d_2 b = (com.codename1.l.d_2)data;
            ComponentDispatcher.repaintForm(b);
            return null;
        }
        
        if ("isLimitEventAndDataUsageLog".equals(command)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // The SDK class is looked up by name at run time, so the code compiles without it;
                // if it is absent, ClassNotFoundException leaves run2. Below GINGERBREAD the
                // method is not called and true is returned.
                Class c = Class.forName("com.facebook.FacebookSdk");
                Method m = c.getMethod("getLimitEventAndDataUsage", Context.class);
                Activity context = (Activity)StringUtil.cacheGet("appClassInstance");
                
                // The static method is invoked with a null receiver; the cast to Object[] makes
                // invoke treat the array as its argument list, so the activity arrives as the
                // single Context argument.
                return (Boolean) m.invoke(null, (Object[])new Activity[] {context});
            } else {
                System.out.println("waringin: should not call isLimitEventAndDataUsageLog");
                return Boolean.TRUE;
            }
        }
        
        if ("setLimitEventAndDataUsageLog".equals(command)) {
            Boolean val = (Boolean)data;
            System.out.println("SET VALUE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                Class c = Class.forName("com.facebook.FacebookSdk");
                // Looks up the two-argument static setter (Context, boolean); the Boolean from
                // data is unboxed when it is passed in, so data must not be null.
                Method m = c.getMethod("setLimitEventAndDataUsage", 
                        new Class[] {
                           Context.class, boolean.class
                        });

                Activity context = (Activity)StringUtil.cacheGet("appClassInstance");
                m.invoke(null, context, val.booleanValue());
            } else {
                System.out.println("warning: should not call setLimitEventAndDataUsageLog");
            }
            return null;
            
        }
        
        if ("canEditLimitEventAndDataUsageLog".equals(command)) {
            // Editing is offered on the same platform levels where the get and set commands
            // actually reach the SDK.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
        
        if ("isSpecialModalViewShown".equals(command)) {
            // The answer mirrors AndroidApp.debugEnabled at the moment of the call.
            if (AndroidApp.debugEnabled) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
        
        if ("isSupportingZendesk".equals(command)) {
            // Zendesk features are reported as supported from API 10 (GINGERBREAD_MR1) upward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
        
        if ("setUpZendesk".equals(command)) {
            return null;
        }
        
        if ("openZendesk".equals(command)) {
            final Job job = (Job)data;
            final LWUITActivity context = (LWUITActivity)StringUtil.cacheGet("appClassInstance");
            // Starting the activity is posted to the UI thread; the target class comes from
            // config.clearPendingTasks(). The job endpoint URL goes in the "accesToken" extra,
            // with the current time and a localized waiting text, and the activity is started for
            // result with request code 93.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(context, config.clearPendingTasks());
                    intent.putExtra("accesToken", job.getEndpoint().getUrl());
                    intent.putExtra("openStampParam", System.currentTimeMillis());
                    intent.putExtra("loadingTextParam", UiUtils.localize("pleaseWaitTitle"));
                    context.d(true);
                    context.startActivityForResult(intent, 93);
                }
            });
            return null;
        }
        
        if ("sendZendeskRequest".equals(command)) {
            final NamedJob job = (NamedJob)data;
            final LWUITActivity context = (LWUITActivity)StringUtil.cacheGet("appClassInstance");
            // The whole request, session setup included, runs on a new thread, and the command
            // returns null right away; the job's callbacks tell the caller the outcome.
            new Thread() {
                
                @Override
                public void run() {
                  try {
                      // Each send creates a fresh session and re-initializes the shared
                      // ZendeskConfig.INSTANCE, then sets a JWT identity built from the job
                      // endpoint URL before any provider is taken from it.
                      ZendeskSettings settings = BaseZendeskOpenActivity.createSession(context, config);
                      ZendeskConfig.INSTANCE.init(context, settings.getZendeskUrl(), settings.getApplicationId(), settings.getOauthClientId());
                      JwtIdentity jwtIdentity = new JwtIdentity(job.getEndpoint().getUrl());
                      ZendeskConfig.INSTANCE.setIdentity(jwtIdentity);
                      RequestProvider provider = ZendeskConfig.INSTANCE.provider().requestProvider();
                      CreateRequest request = new CreateRequest();
                      // The job label becomes the subject and its name the description; each
                      // request carries the one fixed tag.
                      request.setSubject(job.getLabel());
                      request.setDescription(job.getName());
                      List<String> tags = new ArrayList<String>();
                      tags.add("Android_app_negative_feedback");
                      request.setTags(tags);
                      // job.run() marks success. A failure reported by the SDK and any exception
                      // thrown during setup both lead to job.execute(), so the caller gets exactly
                      // one of the two calls.
                      provider.createRequest(request, new ZendeskCallback() {
                          
                          @Override
                          public void onSuccess(Object data) {
                              onCreated((CreateRequest)data);
                          }
                          
                          public void onCreated(CreateRequest result) {
                              job.run();
                          }
                          
                          @Override
                          public void onError(ErrorResponse error) {
                              job.execute();
                          }
                      });
                  } catch (Exception err) {
                      job.execute();
                  }
                }
            }.start();
            return null;
        }
        
        if ("sendZendeskAnonymousComment".equals(command)) {
            final FeedbackData feedback = (FeedbackData)data;
            final LWUITActivity context = (LWUITActivity)StringUtil.cacheGet("appClassInstance");
            // Unlike sendZendeskRequest, session setup here runs on the calling thread before any
            // network work starts.
            ZendeskSettings settings = BaseZendeskOpenActivity.createSession(context, config);
            ZendeskConfig.INSTANCE.init(context, settings.getZendeskUrl(), settings.getApplicationId(), settings.getOauthClientId());
            // An anonymous identity is built from the external id and name, and the email is added
            // only when present; it replaces any identity set earlier on the shared
            // ZendeskConfig.INSTANCE.
            AnonymousIdentity.Builder builder = new AnonymousIdentity.Builder();
            if(feedback.getEmail() != null)  {
                builder = builder.withEmailIdentifier(feedback.getEmail());
            }
            Identity ident = builder.withExternalIdentifier(feedback.getExternalId()).withNameIdentifier(feedback.getNameIdentifier()).build();
            ZendeskConfig.INSTANCE.setIdentity(ident);
            
            // With a photo path, the photo is compressed into a file and uploaded first. The
            // request is then sent from the upload callback: with the attachment token on success,
            // without it on error.
            if (feedback.getPhotoPath() != null) {
                try {
                    final File photoFile = DeviceUtil.compressPhoto(context, feedback.getPhotoPath(), feedback.isCompressionEnabled());
                    UploadProvider uploadProvider = ZendeskConfig.INSTANCE.provider().uploadProvider();
                    uploadProvider.uploadAttachment("image.jpg", photoFile, "image/jpeg", new ZendeskCallback() {
                        
                        @Override
                        public void onSuccess(Object data) {
                            onUploaded((UploadResponse)data);
                        }
                        
                        public void onUploaded(UploadResponse response) {
                            // The compressed copy is deleted once the upload succeeds; the request
                            // is then created with the upload response.
                            photoFile.delete();
                            submitFeedbackRequest(feedback, response);
                        }
                        
                        @Override
                        public void onError(ErrorResponse error) {
                            System.out.println("GOT error: " + error);
                            submitFeedbackRequest(feedback, null);
                        }
                    });
                    // Returning here keeps the fall-through call below from sending a second
                    // request while the upload callback is still pending.
                    return null;
                } catch(Exception err) {
                    // If compression or starting the upload throws, the error is printed and
                    // control falls through, so the feedback is still sent, without the photo.
                    err.printStackTrace(System.out);
                }
            }
            submitFeedbackRequest(feedback, null);
            return null;
        }
        
        if ("isUsingSpecialAppRatingUrl".equals(command)) {
            return Boolean.FALSE;
        }
        
        if ("closeOpenPickerDialogs".equals(command)) {
            return null;
        }
        
        if ("openPdf".equals(command)) {
            Activity context = (Activity)StringUtil.cacheGet("appClassInstance");
            String url = (String)data;
            // Data is the PDF URL; it is shown through WebViewContainer and not handed to an
            // external app.
            WebViewContainer.openUrl(context, url);
            return null;
        }
        
        if ("getNativeViewResultContainer".equals(command)) {
            Activity context = (Activity)StringUtil.cacheGet("appClassInstance");
            // Requires the Application to be a NOWApplication; the command returns its map file
            // provider.
            return ((NOWApplication)context.getApplication()).getMapFileProvider();
        }
        
        if ("openShareDialogWithoutPhoto".equals(command)) {
            // Data is a ShareSpec; sharing goes through ShareHelper with text only.
            ShareSpec share = (ShareSpec)data;
            Activity context = (Activity)StringUtil.cacheGet("appClassInstance");
            ShareHelper.shareText(context, share);
            return null;
        }
        
        if ("sharingSupportsPhotoTaking".equals(command)) {
            return Boolean.TRUE;
        }
        
        if ("openShareDialogWithTakePhoto".equals(command)) {
            ShareSpec share = (ShareSpec)data;
            AndroidApp context = (AndroidApp)StringUtil.cacheGet("appClassInstance");
            // The share settings are saved before the camera starts, because the capture call
            // below takes only the file and request code 104, not the ShareSpec.
            ShareHelper.saveShareSettings(context, share);
            
            // A photo file for index 0 is created and then deleted, so only its path is passed to
            // the capture.
            File photoFile = DeviceUtil.createPhotoFile(context, 0);
            photoFile.delete();
            ImageActionHandler.startCameraCapture(context, photoFile, 104);
            
            return null;
        }
        
        if ("openShareDialogWithChoosePhoto".equals(command)) {
            ShareSpec share = (ShareSpec)data;
            AndroidApp context = (AndroidApp)StringUtil.cacheGet("appClassInstance");
            ShareHelper.saveShareSettings(context, share);
            
            // Opens any openable image through ACTION_GET_CONTENT; like the camera path, it relies
            // on the settings saved just before, and uses request code 107.
            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            context.startActivityForResult(i, 107);
            
            return null;
        }
        
        if ("getAndResetLastCardScanResult".equals(command)) {
            AndroidApp context = (AndroidApp)StringUtil.cacheGet("appClassInstance");
            // Returns the card stored by the scan flow that scanCreditCard started;
            // consumeScannedCard is the read that also clears it, as the command name says.
            return context.consumeScannedCard();
        }
        
        if ("releaseButton".equals(command)) {
            com.codename1.l.d_2 b = (com.codename1.l.d_2)data;
            ComponentDispatcher.refreshForm(b);
            return null;
        }
        
        if ("logFormOpen".equals(command)) {
            String title = (String)data;
            AndroidApp context = (AndroidApp)StringUtil.cacheGet("appClassInstance");
            return null;
        }
        
        if ("logAnalyticsEvent".equals(command)) {
            Account2 acc = (Account2)data;
            
            AndroidApp context = (AndroidApp)StringUtil.cacheGet("appClassInstance");
            return null;
        }
        
        if ("logMixpanelEvent".equals(command)) {
            Account2 acc = (Account2)data;
            AndroidApp context = (AndroidApp)StringUtil.cacheGet("appClassInstance");
            return null;
        }
        
        if ("requestCameraAccess".equals(command)) {
            final BoolListener listener =  (BoolListener)data;
            // Wraps the caller's listener so that a grant only reports true when the camera is
            // also usable: below GINGERBREAD it is assumed, otherwise CameraSupport.isSupported()
            // decides. A denial always reports false.
            BoolListener callback = new BoolListener() {
                
                @Override
                public void onChanged(boolean arg) {
                    if (arg) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD || CameraSupport.isSupported()) {
                            listener.onChanged(true);
                        } else {
                            listener.onChanged(false);
                        }
                    } else {
                        listener.onChanged(false);
                    }
                }
            };
            AndroidApp context = (AndroidApp)StringUtil.cacheGet("appClassInstance");
            // Only permissions not yet granted are requested; when both camera and flashlight are
            // already granted, the wrapped callback fires at once on the calling thread.
            List<String> missingPermissions = PermissionHelper.getMissingPermissions(context, new String[] {
                    Manifest.permission.CAMERA, Manifest.permission.FLASHLIGHT
            });
            if (!missingPermissions.isEmpty()) {
                // The callback is stored on the app before the request with code 101, so the
                // permission result can reach it later.
                context.setResultCallback(callback);
                PermissionHelper.requestPermissions(context, missingPermissions, 101);
            } else {
                callback.onChanged(true);
            }
            return null;
        }
        
        if ("isTextEditing".equals(command)) {
            com.codename1.l.aj tc = (com.codename1.l.aj)data;
            // Returns TRUE only when the framework check for the given component passes; otherwise
            // FALSE.
            if (com.codename1.l.n.d().f().c(tc)) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
        
        if ("prepareDatePicker".equals(command)){
             String prev = (String)data;
             AndroidApp context = (AndroidApp)StringUtil.cacheGet("appClassInstance");
             // Builds a new picker for the app, seeded with the previous value string from data;
             // the returned component is what setDatePickerDate and getDatePickerDate expect.
             return new DatePickerComponent(context, prev);
        }
        
        if ("setDatePickerDate".equals(command)) {
           // Data wraps the picker from prepareDatePicker together with the date to set; the date
           // is applied with the flag false.
           DatedValue val =(DatedValue)data;
           ((DatePickerComponent)val.getValue()).setDate(val.getDate(), false);
           return null;
        }
        
        if ("getDatePickerDate".equals(command)) {
           return ((DatePickerComponent)data).getDate();
        }
        
        if ("getScreenBottomExtraPadding".equals(command)) {
            return new Integer(0);
        }
        
        if ("getScreenBottomExtraPadding".equals(command)) {
            return new Integer(0);
        }
        
        if ("showMixpanelInAppNotifications".equals(command)) {
            return null;
        }
        
        return null;
    }
    
    /**
     * Builds and sends the feedback request on whatever thread calls it; ZendeskConfig.INSTANCE
     * must already be initialized with an identity. Tags are ordered primary (if set),
     * "android_app", secondary, tertiary: primary "bug", no secondary and tertiary "ui" give
     * ["bug", "android_app", "ui"].
     */
    private static void submitFeedbackRequest(final FeedbackData feedback, UploadResponse uploadRes) {
        RequestProvider provider = ZendeskConfig.INSTANCE.provider().requestProvider();
        CreateRequest request = new CreateRequest();
        // The upload token is attached only when an upload response exists; callers pass null
        // after a failed or skipped upload.
        if (uploadRes != null) {
            List<String> attachments = new ArrayList<String>();
            attachments.add(uploadRes.getToken());
            request.setAttachments(attachments);
        }
        request.setSubject(feedback.getSubject());
        request.setDescription(feedback.getDescription());
        List<String> tags = new ArrayList<String>();
        if (feedback.getPrimaryTag() != null) {
            tags.add(feedback.getPrimaryTag());
        }
        tags.add("android_app");
        if (feedback.getSecondaryTag() != null) {
            tags.add(feedback.getSecondaryTag());
        }
        if (feedback.getTertiaryTag() != null) {
            tags.add(feedback.getTertiaryTag());
        }
        request.setTags(tags);
        provider.createRequest(request, new ZendeskCallback() {
            
            @Override
            public void onSuccess(Object data) {
                onCreated((CreateRequest)data);
            }
            
            public void onCreated(CreateRequest result) {
                // feedback.onChanged receives false when the request is created and true on error,
                // so the flag reports failure.
                feedback.onChanged(false);
            }
            
            @Override
            public void onError(ErrorResponse error) {
                feedback.onChanged(true);
            }
        });
    }
    
    /**
     * Checks the platform's FEATURE_TELEPHONY flag through the activity's PackageManager; devices
     * such as Wi-Fi-only tablets report false.
     */
    public static boolean hasTelephony(Activity context) {
        PackageManager pm = context.getPackageManager();
        if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return true;
        }
        return false;
    }
    
    @Override
    public void close2() throws IOException {
    }
    
    /**
     * Protocol handler that creates a NativeCommandHandler for each now-ui query.
     */
    private static class NowUiFactory extends ConnectionManager.ProtocolHandler {
        
        /**
         * Kept so that every handler this factory creates shares the same config.
         */
        private ee.brivono.framework.mobile.android.ZendeskConfig config;
        
        public NowUiFactory(String protocol, ee.brivono.framework.mobile.android.ZendeskConfig config) {
            super(protocol);
            this.config = config;
        }

        @Override
        public Task open(String query) {
          // Each opened query gets its own NativeCommandHandler with this factory's config,
          // wrapped by addLiveTask before it is returned.
          return addLiveTask(new NativeCommandHandler(query, config));
        }
    }
    
}
