/*
 * An activity that shows a web view container set up from a session saved to "openParamsFile", and
 * reports how it ended through its result code. The codes are 92 when a loaded URL matches the
 * filter, 90 on completion, 88 on cancel or Back during a web flow, 89 on error, and
 * finishWithResult for a string result. onStart loads the session once, then builds the theme
 * images, an optional ButtonSkin, the setup, the URL filter and the translations before creating
 * the container. Any load failure ends through finishWithError. The result intents built here all
 * carry the "webFlow" value.
 */
package ee.brivono.framework.mobile.android.webview;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;

import ee.brivono.framework.mobile.android.AndroidApp;
import ee.brivono.framework.mobile.android.AndroidHelper;
import ee.brivono.framework.mobile.android.CrashReporter;
import ee.brivono.framework.mobile.android.NOWApplication;
import ee.brivono.framework.mobile.android.NOWSeparateActivity;
import ee.brivono.framework.mobile.android.StringResultCallback;
import ee.brivono.framework.mobile.android.WebViewContainer;
import ee.brivono.framework.mobile.android.render.SizeProvider;
import ee.brivono.framework.mobile.android.render.ThemeImages;
import ee.brivono.framework.mobile.data.ChannelRecord;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.net.AndroidWebviewUrlFilter;
import ee.brivono.framework.mobile.net.StatusMessage;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;

import java.io.IOException;

public class SeparateWebviewActivity extends NOWSeparateActivity {
    /**
     * Header of the saved query, passed with each result to putAuthToken or finishWithResult. It
     * is still null if loading fails before it is read.
     */
    private ChannelRecord session;
    private WebViewContainer webView = null;
    /**
     * Pending geolocation prompt, stored by setGeolocationCallback together with its origin and
     * answered in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String url;
    /**
     * Priority taken from the saved prefs. It stays 0 until onStart reads it, and a value that is
     * not positive leaves the Back key with its default handling.
     */
    private int webFlow;

    public void setGeolocationCallback(String origin, GeolocationPermissions.Callback callback) {
        url = origin;
        geoCallback = callback;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            switch (requestCode) {
                // Only code 292 with a stored callback is handled here. It passes the grant
                // outcome, and false so the decision is not retained. Other codes, a missing
                // callback or an exception fall through to the superclass.
                case 292: {
                    if (geoCallback != null) {
                        geoCallback.invoke(url, AndroidApp.isPermissionGranted(grantResults), false);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // During a web flow, Back ends the activity through finishCancelled with code 88 instead
        // of the default back handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webFlow > 0)) {
            finishCancelled();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void finishCancelled() {
        Intent i = new Intent();
        i.putExtra("webFlow", webFlow);
        putAuthToken(i, session);
        setResult(88, i);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        // webView stays set after the first successful start, so a later onStart neither reloads
        // the session nor rebuilds the view.
        if (webView == null) {
            WebviewSession openParams;
            ThemeImages loader;
            ButtonSkin frb = null;
            try {
                openParams = (WebviewSession) AndroidHelper.loadObject(this, "openParamsFile", new RecordFactory() {

                    @Override
                    public Record create() {
                        // The size provider reads the live decor view each time it is asked, and
                        // reports 1 by 1 while the activity has no window.
                        return new WebviewSession(new SizeProvider() {

                            private View decorView() {
                                Window window = getWindow();
                                if (window != null) {
                                    return window.getDecorView();
                                }
                                return null;
                            }

                            @Override
                            public int getHeight() {
                                View view = decorView();
                                return view != null ? view.getHeight() : 1;
                            }

                            @Override
                            public int getWidth() {
                                View view = decorView();
                                return view != null ? view.getWidth() : 1;
                            }
                        }, SeparateWebviewActivity.this);
                    }
                });
                // When the query carries a token, it becomes the crash-reporting user id.
                String userId = openParams.getParams().getToken();
                if (userId != null) {
                    CrashReporter.setUserId(this, userId);
                }
                // Theme images are always built. The button skin is built only when options were
                // saved; otherwise frb stays null and is passed to the container as null.
                try {
                	loader = new ThemeImages(this, openParams.getParams().getBody());
                    WebviewOptions openSettings = openParams.getOptions();
                    if (openSettings != null) {
                        frb = new ButtonSkin(this, openSettings, openParams.getParams().getBody());
                    }
                } catch (IOException e) {
                    finishWithError(e);
                    return;
                }
            } catch (Exception e) {
                finishWithError(e);
                return;
            }
            // Flows 18, 19 and 20 keep the screen on while this window is shown.
            webFlow = openParams.getPrefs().getPriority();
            if ((19 == webFlow) || (20 == webFlow) || (18 == webFlow)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            session = openParams.getParams().getHeader();
            StatusMessage payload = openParams.getPrefs().getPayload();
            String code = payload.getCode();
            // The title is the payload code when present and the message otherwise, so code "E1"
            // with message "Failed" gives "E1". The menu item is always null, and the prefs count
            // becomes the setup's mode.
            WebviewSetup setup = new WebviewSetup(payload.isSuccess(),
                    loader,
                    code == null ? payload.getMessage() : code,
                    payload.isRetryable(),
                    null,
                    openParams.getLoader(),
                    openParams.getPrefs().getCount(),
                    openParams.getFlowId());
            // Built from the prefs' tag, priority and title. The accepts callback below checks
            // each URL against it.
            final AndroidWebviewUrlFilter urlFilter = new AndroidWebviewUrlFilter(openParams.getPrefs().getTag(), openParams.getPrefs().getPriority(), openParams.getPrefs().getTitle());
            Resolver resolver;
            try {
            	resolver = AndroidHelper.loadTranslations(this, session);
            } catch (IOException e) {
                finishWithError(e);
                return;
            }
            AndroidHelper.createParkingTextResolver(this);
            webView = new WebViewContainer(
                    setup.isAllowed(),
                    setup.getLoader(),
                    this,
                    setup.getTitle(),
                    setup.isFlag(),
                    openParams.getPrefs().isArchived(),
                    new StringResultCallback() {

                        @Override
                        public boolean accepts(String url) {
                            // A matching URL finishes with code 92 and reports the URL and, when
                            // set, the form title under "openedFromForm". The method returns true
                            // for a match and false otherwise.
                            if (urlFilter.matches(url)) {
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("webFlow", webFlow);
                                resultIntent.putExtra("webLoadedUrl", url);
                                String openedFromForm = openParams.getPrefs().getTitle();
                                if (openedFromForm != null) {
                                    resultIntent.putExtra("openedFromForm", openedFromForm);
                                }
                                setResult(92, resultIntent);
                                finish();
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public void onCancel() {
                            finishCancelled();
                        }

                        @Override
                        public void onResult(String result) {
                            NOWSeparateActivity.finishWithResult(SeparateWebviewActivity.this, result, session);
                        }

                        @Override
                        public void onError(Exception e) {
                            finishWithError(e);
                        }

                        @Override
                        public void onComplete() {
                            Intent i = new Intent();
                            i.putExtra("webFlow", webFlow);
                            NOWSeparateActivity.putAuthToken(i, session);
                            setResult(90, i);
                            finish();
                        }
                    },
                    frb,
                    setup.getState(),
                    setup.getMode(),
                    setup.getFlowId(),
                    resolver,
                    openParams.getPrefs().isSticky(),
                    openParams.getPrefs().getTitle(),
                    webFlow,
                    openParams.getVersion4());
            setContentView(webView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting starts here, before onStart runs the loading steps that can fail.
        CrashReporter.initCrashReporting(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        switch (webFlow) {
            default:
                break;
        }
    }

    private void finishWithError(Exception exception) {
        // The stack trace goes to standard output only when an exception is given. The error
        // intent then gets webFlow and the session, which are still 0 and null if loading failed
        // before they were read.
        if (exception != null) {
            exception.printStackTrace(System.out);
        }
        NOWApplication app = (NOWApplication) getApplication();
        Intent errorIntent = AndroidApp.buildExceptionIntent(exception);
        errorIntent.putExtra("webFlow", webFlow);
        putAuthToken(errorIntent, session);
        setResult(89, errorIntent);
        finish();
    }

}
