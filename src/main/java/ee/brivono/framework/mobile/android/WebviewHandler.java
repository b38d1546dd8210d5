/*
 * Launches a separate webview screen for requests opened through the "now-webview" protocol
 * handler. register builds a factory that carries a webview id and display mode, and each opened
 * request gets a handler holding those two values. run2 answers isPdfSupported with false at once;
 * for any other method it converts the envelope's component spec into WebviewOptions, saves a
 * WebviewSession to "openParamsFile", and only then posts the activity start to the UI thread.
 */
package ee.brivono.framework.mobile.android;

import android.content.Intent;

import com.codename1.impl.android.LWUITActivity;
import com.codename1.l.f.e;
import com.codename1.l.n;

import ee.brivono.framework.mobile.ConnectionManager.ProtocolHandler;
import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.android.render.SkinLayout;
import ee.brivono.framework.mobile.android.webview.SeparateWebviewActivity;
import ee.brivono.framework.mobile.android.webview.WebviewOptions;
import ee.brivono.framework.mobile.android.webview.WebviewSession;
import ee.brivono.framework.mobile.data.LabeledTarget;
import ee.brivono.framework.mobile.data.TokenHolder;
import ee.brivono.framework.mobile.menu.ComponentSpec;
import ee.brivono.framework.mobile.message.Envelope;

import java.io.IOException;

public class WebviewHandler implements Task {

    private String request;
    /**
     * Display mode and webview id come from the factory and are saved into each WebviewSession.
     */
    private int mode;
    private Integer webviewId;

    /**
     * Registers with no webview id and display mode 0.
     */
    public static void openDefault() {
        WebviewHandler.register(null, 0);
    }

    public static void register(Integer id, int displayMode) {
        new WebviewHandlerFactory("now-webview", id, displayMode);
    }

    public WebviewHandler(String req, Integer resId, int t) {
        request = req;
        this.webviewId = resId;
        this.mode = t;
    }

    @Override
    public void close2() throws IOException {
    }

    private static class WebviewHandlerFactory extends ProtocolHandler {

        private Integer webviewId;
        private int mode;

        public WebviewHandlerFactory(String request, Integer resId, int t) {
            super(request);
            this.webviewId = resId;
            this.mode = t;
        }

        @Override
        public Task open(String request) {
            return addLiveTask(new WebviewHandler(request, webviewId, mode));
        }
    }

    @Override
    public Object run2(Object input) throws Exception {
        String req = StringUtil.splitLimited(request, "?", 2)[0];
        String method = StringUtil.splitTokens(req, ":")[1];
        // Checked before the Activity or the input is touched, so this query needs neither.
        if ("isPdfSupported".equals(method)) {
            return false;
        }
        LWUITActivity activity = (LWUITActivity) StringUtil.cacheGet("appClassInstance");
        Envelope envelope = (Envelope) input;
        ComponentSpec compomentSpec = envelope.getContext().getListener();
        // A null component spec gives null options, which are still saved in the session.
        WebviewOptions params = toWebviewParams(compomentSpec);
        Serializer.setStore(n.d());
        // Saved synchronously, before the UI-thread work is posted.
        AndroidHelper.saveObject(activity, "openParamsFile", new WebviewSession(envelope, webviewId, params, mode));
        // Final copies so the Runnable below can capture them.
        final LWUITActivity a2 = activity;
        final Envelope f2 = envelope;
        // The intent, request code 87 and execute() all run later on the UI thread, after run
        // has already returned null.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(a2, SeparateWebviewActivity.class);
                a2.d(true);
                a2.startActivityForResult(intent, 87);
                f2.getContext().execute();
            }
        });
        return null;
    }

    /**
     * Returns null for a null spec; otherwise the spec's primary and secondary values must be
     * non-null, since members of both are read.
     */
    private static WebviewOptions toWebviewParams(ComponentSpec spec) {
        if (spec == null) return null;
        e headers = spec.getPrimary();
        e params = spec.getSecondary();
        // Headers and params each supply two values at matching positions, and the primary value
        // is also wrapped in a SkinLayout.
        return new WebviewOptions(LabeledTarget.unwrapLabel(spec.getTarget()), spec.getLabel(), 
                spec.getCount(), spec.getText(), spec.getOrder(), 
                new SkinLayout(spec.getPrimary()), headers.k(), params.k(), 
                new TokenHolder(headers.l()), spec.getVersion(), headers.c(), params.c());
    }

}
