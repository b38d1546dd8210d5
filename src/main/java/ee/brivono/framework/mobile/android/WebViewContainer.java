/*
 * Builds a RelativeLayout screen around one JavaScript-enabled WebView, with an optional title bar
 * above it and an optional styled button and tab-bar row below it. Margins are computed so the
 * page fills the space in between. Link navigation is routed in shouldOverrideUrlLoading: fixed
 * phone, mail, map and lookup links leave the app, sms links open a message composer, and
 * resultCallback.accepts can claim any other link before the WebView loads it. JavaScript confirm
 * and alert boxes are answered through ConfirmationDialog on a background thread, and geolocation
 * prompts are either granted or deferred to a permission request. Cancel, complete, tab selection
 * and load errors are all reported through the StringResultCallback passed in.
 */
package ee.brivono.framework.mobile.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.android.permission.PermissionHelper;
import ee.brivono.framework.mobile.android.map.navigation.NavigationChooser;
import ee.brivono.framework.mobile.android.render.ButtonRow;
import ee.brivono.framework.mobile.android.render.SelectListener;
import ee.brivono.framework.mobile.android.render.StyledButton;
import ee.brivono.framework.mobile.android.render.TabBar;
import ee.brivono.framework.mobile.android.render.ThemeImages;
import ee.brivono.framework.mobile.android.webview.ButtonSkin;
import ee.brivono.framework.mobile.android.webview.SeparateWebviewActivity;
import ee.brivono.framework.mobile.callback.ErrorListener;
import ee.brivono.framework.mobile.data.Resolver;
import ee.brivono.framework.mobile.net.Bounds;
import ee.brivono.framework.mobile.net.Profile;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import org.osmdroid.util.GeoPoint;

public class WebViewContainer extends RelativeLayout {

    private boolean injectAnalytics = false;
    /**
     * When true, every finished page gets a script that makes the dropdown toggle flip the menu's
     * aria-expanded attribute.
     */
    private boolean fixDropdownMenu = false;

    private WebView webView;

    /**
     * Created only when html2image.getCount() differs from 8, so it may stay null; both page
     * callbacks check for that.
     */
    private View loadingOverlay;
    private ProgressBar progressBar;
    private SeparateWebviewActivity activity;
    /**
     * Supplies the translated button labels for JavaScript dialogs and is passed on to the
     * navigation chooser.
     */
    private Resolver translator;


    /**
     * Order matters here: the clients and JavaScript interfaces are attached before the first
     * load, and every child view is added before AndroidBarUtils.updateBarLayout runs at the end.
     * When fakeUrl is true, url holds HTML markup rather than an address.
     */
    public WebViewContainer(final boolean fixDropdownMenu,
                            final ThemeImages html2image,
                            final SeparateWebviewActivity activity,
                            final String url,
                            final boolean fakeUrl,
                            final boolean noMoreThanOneWebview,
                            final StringResultCallback resultCallback,
                            ButtonSkin skin,
                            TabBar tabBar,
                            int bottomBarColor,
                            Integer bgColor,
                            final Resolver translator,
                            boolean draw,
                            String color,
                            final int flowTypeWea,
                            final int mode) {
        super(activity);
        this.fixDropdownMenu = fixDropdownMenu;

        if (this.injectAnalytics == true) {
            if (flowTypeWea != 4 && flowTypeWea != 10) {
                this.injectAnalytics = false;
            }
        }
        this.activity = activity;
        this.translator=translator;

        final int webviewOffset;

        // The offset is the title bar height only when draw is set; it becomes the WebView's top
        // margin after html2image.getCount() is subtracted.
        if (draw) {
            webviewOffset = html2image.resolveHeight() + 0;
        } else {
            webviewOffset = 0;
        }

        webView = new WebView(activity);
        if (bgColor != null) {
            webView.setBackgroundColor(bgColor);
        }

        // Overview mode is on, the wide viewport is off and the built-in zoom controls are
        // enabled.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setBuiltInZoomControls(true);

        // The container is filled with the opaque form of bottomBarColor, which shows wherever the
        // WebView's margins leave room.
        setBackgroundColor(AndroidBarUtils.toOpaqueColor(bottomBarColor));

        webView.setWebViewClient(new WebViewClient() {

            // Always returns true, so the WebView never follows a link by itself: each URL is
            // either sent out of the app, claimed by resultCallback, or loaded explicitly with
            // view.loadUrl. The external checks run first; a null url skips them and goes straight
            // to resultCallback.accepts.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Fixed map prefixes and tel: and mailto: links are handed to
                // AndroidHelper.openUrl.
                if(url != null && (url.startsWith("https://www.google.com")||url.startsWith("https://maps.app.goo.gl")||url.startsWith("https://maps.google.com") || url.startsWith("tel:") || url.startsWith("mailto:"))) {
                    AndroidHelper.openUrl(activity, url);
                    return true;
                }

                if (url != null && url.startsWith("sms:")) {
                    // sms: links open a composer through ACTION_SENDTO, with the message body
                    // prefilled as REG.
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.putExtra("sms_body", "REG");
                    activity.startActivity(intent);
                    return true;
                }
                // These three hosts are matched anywhere in the URL through indexOf, not only as a
                // prefix.
                if(url != null && (url.indexOf("https://www.iban.com") >= 0 || url.indexOf("https://omnummertool.overopiban.nl")>=0 || url.indexOf("http://www.ibancalculator.com")>=0)) {
                    AndroidHelper.openUrl(activity, url);
                    return true;
                }
                // This support address leaves the app only for flow types 4 and 10; in other flows
                // it falls through to the result callback.
                if(url != null && (flowTypeWea == 4 || flowTypeWea == 10) && (url.startsWith("https://support.chargeco.example"))) {
                    AndroidHelper.openUrl(activity, url);
                    return true;
                }
                // A URL the result callback accepts is left to it and nothing loads. Otherwise a
                // URL ending in .pdf goes to openUrl, and anything else loads in this WebView.
                if (!resultCallback.accepts(url)) {
                    if (url != null && url.endsWith(".pdf")) {
                        openUrl(activity, url);
                    } else {
                        view.loadUrl(url);
                    }
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Overlay and spinner are shown when a load begins and hidden again in
                // onPageFinished.
                super.onPageStarted(view, url, favicon);

                if (loadingOverlay != null) {
                    loadingOverlay.setVisibility(View.VISIBLE);
                }

                progressBar.setVisibility(View.VISIBLE);
            }

            public void onPageFinished(WebView view, String url) {
                if (injectAnalytics) {
                    injectAnalyticsTracker(view);
                }

                // The dropdown script runs after every finished page, because a new page loses the
                // handler set on the previous one.
                if (fixDropdownMenu) {
                    enableDropdownMenu(view);
                }

                super.onPageFinished(view, url);

                if (loadingOverlay != null) {
                    loadingOverlay.setVisibility(View.GONE);
                }

                progressBar.setVisibility(View.GONE);
            }

            // A failed load is printed and passed to resultCallback.onError as an IOException that
            // carries the description.
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                System.out.println("failed: " + failingUrl + " " + description + " " + errorCode);

                resultCallback.onError(new IOException(description));
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(
                    String origin, GeolocationPermissions.Callback callback) {
                // With no missing location permissions the origin is allowed at once, and retain
                // is false, so the grant is not remembered. Otherwise the origin and callback are
                // kept on the activity while the runtime permissions are requested.
                List<String> missingPermissions = LocationProvider
                        .missingPermissions(activity);

                if (missingPermissions.isEmpty()) {
                    callback.invoke(origin, true, false);
                } else {
                    activity.setGeolocationCallback(origin, callback);
                    PermissionHelper.requestPermissions(activity, missingPermissions, 292);
                }

            }

            public boolean onJsConfirm(WebView view, String url,
                                       final String message, final JsResult result) {

                // The dialog runs on a new thread, so this callback returns true at once; that
                // tells the WebView the app will resolve result later. An exception inside the
                // thread is rethrown there and does not reach the page.
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            Profile profile = new Profile() {

                                @Override
                                public void onError(Exception ex) {
                                    throw new RuntimeException(ex);
                                }

                                @Override
                                public void onResult(Task task, Object response) {
                                    // Only the exact string YES confirms; a null or any other
                                    // response cancels.
                                    if (response != null && "YES".equals(response)) {
                                        result.confirm();
                                    } else {
                                        result.cancel();
                                    }

                                }

                                @Override
                                public Object getResult() {
                                    return activity;
                                }

                            };

                            // The Profile carries the dialog's fields: the message as first name,
                            // the dialog kind as last name, and the translated OK and cancel
                            // labels as email and phone.
                            profile.setFirstName(message);
                            profile.setLastName("confirm");
                            profile.setEmail(translator.resolve("messageOkCommand"));
                            profile.setPhone(translator.resolve("cancel"));

                            new ConfirmationDialog("now-dialog:confirm?").run2(profile);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }

                    }

                }.start();

                return true;
            }

            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {

                // The alert uses the same dialog path with only an OK label. A non-null response
                // confirms and a null one cancels.
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            Profile profile = new Profile() {

                                @Override
                                public void onError(Exception ex) {
                                    throw new RuntimeException(ex);
                                }

                                @Override
                                public void onResult(Task task, Object response) {
                                    // Any non-null response counts as acknowledgement, since the
                                    // info dialog has nothing to choose between.
                                    if (response != null) {
                                        result.confirm();
                                    } else {
                                        result.cancel();
                                    }

                                }

                                @Override
                                public Object getResult() {
                                    return activity;
                                }

                            };

                            profile.setFirstName(message);
                            profile.setLastName("confirm");
                            profile.setEmail(translator.resolve("messageOkCommand"));

                            new ConfirmationDialog("now-dialog:info?").run2(profile);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }

                    }

                }.start();

                return true;
            }
        });

        // JavaScript is switched on before any page is loaded, so the first page's scripts and the
        // bridges below are active.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        if (this.injectAnalytics) {
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public boolean processGaEvent(String category, String action) {
                    return false;
                }

                @JavascriptInterface
                public void mixPanelPaymentSourceAdded() {
                }
            }, "appGaEventProcessor");
        }

        // Only flow types 18, 19 and 20 expose the nowMobileApp bridge, so pages shown in other
        // flows cannot start navigation.
        if ((19 == flowTypeWea) || (flowTypeWea == 20) || (flowTypeWea == 18)) {
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void openNavigate(final double latitude, final double longitude, String markerName) {
                    // JavaScript interface methods are not called on the UI thread, so the
                    // navigation chooser is started through runOnUiThread. This variant passes
                    // null as the starting point, and navigation errors are shown through
                    // AndroidHelper.showError.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            NavigationChooser.navigate(activity, new GeoPoint(latitude, longitude), null, new ErrorListener() {

                                @Override
                                public void onError(Exception err) {
                                    AndroidHelper.showError(activity, err);
                                }
                            }, translator, mode);
                        }
                    });
                }

                @JavascriptInterface
                public void openNavigateFromSource(final double sourceLatitude, final double sourceLongitude, String sourceMarkerName, final double latitude, final double longitude, String markerName) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Unlike openNavigate, this passes the page's source coordinates as an
                            // explicit starting point.
                            NavigationChooser.navigate(activity, new GeoPoint(latitude, longitude), new GeoPoint(sourceLatitude, sourceLongitude), new ErrorListener() {

                                @Override
                                public void onError(Exception err) {
                                    AndroidHelper.showError(activity, err);
                                }
                            }, translator, mode);
                        }
                    });
                }
            }, "nowMobileApp");
        }

        if (fakeUrl) {
            // The markup is loaded with the app's asset folder as base URL, so relative references
            // in it resolve against bundled assets.
            webView.loadDataWithBaseURL("file:///android_asset/", url, "text/html", "utf-8", null);
        } else {
            webView.loadUrl(url);
        }

        LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.bottomMargin = 0;
        params.rightMargin = 0;
        params.leftMargin = 0;

        // Example: a title height of 120 from resolveHeight and a count of 4 give a top margin of
        // 116. Without draw the offset is 0, so the margin is minus the count.
        params.topMargin = webviewOffset - html2image.getCount();

        StyledButton button = null;

        if (skin != null) {
             button = StyledButton.create(activity, skin);
        }

        int buttonHeight;

        if (button != null) {
            buttonHeight = button.getPainterHeight();
        } else {
            buttonHeight = 0;
        }

        // This overwrites the zero set above. Example: a button painter height of 48 and a visible
        // tab bar of 56 give a bottom margin of 104; with neither present it stays 0.
        params.bottomMargin = buttonHeight + (tabBar.hasItems() ? tabBar.getHeight() : 0);

        addView(webView, params);

        if (draw) {
            // The title bar's two click handlers map to onCancel and onComplete on the result
            // callback.
            AndroidBarUtils.addTitleBar(html2image, activity, this, new View.OnClickListener() {
                public void onClick(View view) {
                    resultCallback.onCancel();
                }
            }, new View.OnClickListener() {
                public void onClick(View view) {
                    resultCallback.onComplete();
                }
            }, null);
        }

        if (skin != null) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    resultCallback.onCancel();
                }
            });
        }

        // The styled button sits at the parent's bottom, raised by the tab bar's height whenever
        // the tab bar has items, so the two do not overlap.
        if (skin != null) {
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            layoutParams.bottomMargin = tabBar.hasItems() ? tabBar.getHeight() : 0;
            addView(button, layoutParams);
        }

        if (tabBar.hasItems()) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            int displayWidth = display.getWidth();
            // Tab selections are forwarded as strings to resultCallback.onResult. The fixed id
            // lets the loading overlay be positioned relative to this row when there is no styled
            // button.
            ButtonRow button2 = new ButtonRow(activity, new SelectListener() {
                @Override
                public void onSelect(String selection) {
                    resultCallback.onResult(selection);
                }
            }, displayWidth, tabBar);
            button2.setId(666695);
            LayoutParams layoutParams2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
            addView(button2, layoutParams2);
        }

        if (html2image.getCount() != 8) {
            loadingOverlay = new View(activity);
            Bounds loadingRgba = html2image.getPayload();
            // The payload's left, top and right values are used as red, green and blue, and its
            // bottom value is used as the background's alpha.
            loadingOverlay.setBackgroundColor(Color.rgb(loadingRgba.getLeft(), loadingRgba.getTop(), loadingRgba.getRight()));
            loadingOverlay.getBackground().setAlpha(loadingRgba.getBottom());
            LayoutParams overlay = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // The overlay uses the same top margin as the WebView, so it covers the page area
            // below the title bar.
            overlay.topMargin = webviewOffset - html2image.getCount();
            if (button != null) {
                overlay.addRule(2, button.getId());
            } else if (tabBar.hasItems()) {
                overlay.addRule(2, 666695);
            }
            addView(loadingOverlay, overlay);
        }

        progressBar = new ProgressBar(activity);

        // AndroidBarUtils builds the spinner's layout parameters, and the two rules then center it
        // in the container.
        LayoutParams params2 = AndroidBarUtils.createLoadingIndicator(this, activity, html2image, progressBar).createLayoutParams();
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        params2.addRule(RelativeLayout.CENTER_VERTICAL, -1);

        addView(progressBar, params2);

        // Runs last so that every child, including the spinner, is in place before the bar layout
        // is updated.
        AndroidBarUtils.updateBarLayout(activity, html2image, this, 666678);
    }


    /**
     * The script finds the first .dropdown-toggle element and gives it a click handler. That
     * handler flips the aria-expanded attribute of the first end-aligned dropdown menu between
     * true and false. When either element is missing, the script does nothing.
     */
    private static void enableDropdownMenu(WebView view) {
        String script = "var selector = document.querySelector('.dropdown-toggle');" +
                " if (selector) " +
                "{selector.onclick=function() {" +
                " var menuSel = document.querySelector('.dropdown-menu.dropdown-menu-end');" +
                "  if (menuSel) " +
                "{menuSel.setAttribute('aria-expanded', menuSel.getAttribute('aria-expanded') == 'true' ? 'false' : 'true');}" +
                " };" +
                "};";
        evaluateScript(view, script);
    }

    private static void injectAnalyticsTracker(WebView view) {
        if (view == null) {
            return;
        }

        try {
            evaluateScript(view, "");
        } catch (Exception ex) {
            StringUtil.printError("injectAnalyticsEventTracker", ex);
        }
    }

    /**
     * A null view is ignored. From platform level 19 evaluateJavascript is called with a null
     * callback, so any result is discarded; older levels load the script as a javascript: URL.
     * Failures are logged through StringUtil.printError and never thrown to the caller.
     */
    private static void evaluateScript(WebView view, String script) {
        if (view == null) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= 19) {
                // evaluateJavascript is invoked through reflection
                Method evaluateJavascript = view.getClass().getMethod("evaluateJavascript", String.class, ValueCallback.class);
                evaluateJavascript.invoke(view, script, null);
            } else {
                view.loadUrl("javascript: " + script);
            }
        } catch (Exception ex) {
            StringUtil.printError("injectTheJavascript", ex);
        }
    }

    /**
     * Used for PDF links the result callback does not accept; it delegates to
     * AndroidHelper.openUrl.
     */
    public static void openUrl(Context context, String url) {
        AndroidHelper.openUrl(context, url);
    }


}
