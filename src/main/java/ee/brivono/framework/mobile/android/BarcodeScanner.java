/*
 * Adds camera barcode scanning as a task that opens for the "now-cam" scheme and hands the decoded
 * text to a menu item's renderer. run2 builds a ScanSurfaceView and an overlay on the UI thread
 * and stacks them in a FrameView. It switches the window to full screen, and a queued Runnable
 * wraps the frame in a new form that it gives to the ResultCallback. The scanner object is created
 * only once the surface exists, and decoded results come back through a(result, bitmap). Every way
 * out (result, Back, close2, errors) reaches shutdown and the listener. The stopped flag makes the
 * first report the only one acted on.
 */
package ee.brivono.framework.mobile.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.codename1.impl.android.f;
import com.codename1.l.n;
import com.google.a.a.a.a.c;
import com.google.a.a.a.h;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.menu.ItemInfo;
import ee.brivono.framework.mobile.menu.UiUtils;

import java.io.IOException;

public class BarcodeScanner implements com.google.a.a.a.a_2, Task {

    /**
     * Built fresh in each run2; its first accepted callback calls release, which sets stopped, so
     * every later report is dropped.
     */
    private ScanListener scanListener;
    private com.codename1.l.r form;
    private com.google.a.a.a.b_2 scanner;
    private h overlay;
    /**
     * Holds the wrapper around the FrameView; release removes it from its parent and nulls it, so
     * a second release skips it.
     */
    private com.codename1.l.aa container;
    private String target;
    private ResultCallback resultCallback;
    private boolean stopped;
    /**
     * Cleared only by the menu button listener, so leaving for map settings does not write the
     * closing "" report into the item.
     */
    private boolean active;

    private static class ScannerFactory extends ConnectionManager.ProtocolHandler {

        private ResultCallback callback;

        public ScannerFactory(String scheme, ResultCallback callback) {
            super(scheme);
            this.callback = callback;
        }

        @Override
        public Task open(String target) {
            // Each open builds a new scanner for the given target that shares this factory's
            // callback, and passes it through addTask.
            return addTask(new BarcodeScanner(target, callback));
        }
    }

    public BarcodeScanner(String target, ResultCallback resultCallback) {
        this.target = target;
        this.resultCallback = resultCallback;
    }

    // Registers the scanner handler unless the camera check fails on API levels 9 to 22
    public static void launch(ResultCallback resultCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M &&
                !CameraSupport.isSupported()) {
            return;
        }
        // The new factory is not kept in a field or returned; on API levels outside 9 to 22 it is
        // created with no camera check.
        new ScannerFactory("now-cam", resultCallback);
    }

    @Override
    public Object run2(Object args) throws Exception {
        ConnectionManager.registerTask(this);
        // With any other argument type item is null, so no renderer gets results and the overlay
        // has no menu listener.
        final ItemInfo item = args instanceof ItemInfo ? (ItemInfo) args : null;
        this.active = true;
        // The activity must already be cached under "appClassInstance"; every UI step below posts
        // to it.
        final Activity activity = (Activity) StringUtil.cacheGet("appClassInstance");
        c.a(activity);
        scanListener = new ScanListener() {
            @Override
            public void onScanResult(final String text) {
                if (stopped) {
                    return;
                }
                // Releasing before delivering matters: shutdown later reports "" too, and stopped
                // makes that report return at once. For example, a decoded "123" sets stopped,
                // reaches onName("123"), and the following close() call's "" is ignored.
                release(activity);
                if (BarcodeScanner.this.active && item != null) {
                    item.getRenderer().onName(text);
                }
            }

            @Override
            public void onScanError(Throwable e) {
                if (stopped) {
                    return;
                }
                release(activity);
                if (e != null) {
                    System.out.println("err: " + e);
                    e.printStackTrace();
                }
                // Errors report null to the item even when active is false.
                if (item != null) {
                    item.getRenderer().onName(null);
                }
            }
        };
        // Reset after the listener exists so surfaceCreated can start the camera; a release before
        // the surface arrives leaves the scanner uncreated.
        stopped = false;
        final SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (!stopped) {
                    try {
                        // If this call, the overlay refresh or the scanner constructor throws, the
                        // error is posted with a new Handler to this thread's Looper, so shutdown
                        // runs after the callback returns and reports "cameraAccessError".
                        c.a().a(holder, activity);
                        final h infoView = overlay;
                        if (infoView != null) {
                            infoView.refreshStatus();
                        }
                        scanner = new com.google.a.a.a.b_2(BarcodeScanner.this, null, null);
                    } catch (final Throwable e) {
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                handleError(e);
                            }
                        });
                    }
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                    int width, int height) {
            }
        };
        // Views must be built on the UI thread; a throw here goes to onScanError, which releases
        // the screen and reports null.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    com.google.a.h.a(item != null && item.isFocusable());
                    ScanSurfaceView surfaceView = new ScanSurfaceView(activity,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    close();
                                }
                            });
                    // No item or no layout means no menu listener, and null is passed to the
                    // overlay.
                    View.OnClickListener menuListener = item == null || item.getLayout() == null ? null : new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // active is set false before close so the "" report from shutdown
                            // skips onName; the map settings action runs after the scanner is shut
                            // down.
                            active = false;
                            close();
                            item.getLayout().getMapSettings().perform();
                        }
                    };
                    overlay = new h(activity,
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    close();
                                }
                            }, target.endsWith("=2"), item, menuListener);
                    attachViews(surfaceView, callback, overlay, activity);
                } catch (final Throwable e) {
                    scanListener.onScanError(e);
                }
            }
        });
        return null;
    }

    /**
     * Stacks the surface and the overlay in one frame, makes the window full screen, and then
     * queues the framework-side form setup.
     */
    public void attachViews(final ScanSurfaceView surfaceView,
            SurfaceHolder.Callback callback,
            final h overlay,
            final Activity activity) {

        final FrameView frame = new FrameView(activity);

        SurfaceHolder holder = surfaceView.getHolder();
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        holder.addCallback(callback);

        int flags = 0;
        frame.addView(surfaceView);
        // Added after the surface view, so the overlay is drawn on top of the camera preview.
        frame.addView(overlay);
        flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

        // The mask limits the change to FLAG_FULLSCREEN; release clears the same bit with flags 0.
        activity.getWindow().setFlags(flags, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        n.d().a(new Runnable() {
            @Override
            public void run() {
                UiUtils.enableInPlaceEdit();
                f.a(FrameView.class, new f.a_2() {
                    @Override
                    public Bitmap a(View view, int w, int h) {
                        return null;
                    }
                });
                // The form found at this point is stored in form; release calls bM() on it and
                // then nulls the field.
                container = n.d().f().A(frame);
                form = n.d().y();
                if (form != null) {
                    form.cv();
                }
                final com.codename1.l.r f = new com.codename1.l.r();
                f.d(new com.codename1.l.i_2("Back") {
                    @Override
                    public void a(com.codename1.l.b.a_2 evt) {
                        close();
                    }
                });
                f.a(new com.codename1.l.d.a_2());
                f.bM();
                // The callback gets the new form before the container is placed at "Center".
                resultCallback.onResult(f);
                f.a((Object) "Center", (com.codename1.l.j) container);
            }
        });
    }

    @Override
    public h c() {
        // Null until the UI-thread Runnable in run2 has built the overlay.
        return overlay;
    }

    /**
     * Sets stopped at once on the caller's thread and then undoes the screen changes in two queued
     * steps. The full-screen bit is cleared on the UI thread, and the container removal and form
     * restore run through n.d().a.
     */
    private void release(final Activity activity) {
        stopped = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().setFlags(0,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });

        n.d().a(new Runnable() {

            @Override
            public void run() {
                com.codename1.l.aa oldLayer = container;
                if (oldLayer != null) {
                    container = null;
                    oldLayer.af().q(oldLayer);
                }
                com.codename1.l.r f = form;
                if (f != null) {
                    form = null;
                    f.bM();
                    UiUtils.refreshAfterDelay();
                }
            }
        });
    }

    @Override
    public Handler a() {
        // Null before surfaceCreated and again after shutdown.
        return scanner;
    }

    @Override
    public void b() {
        // Needs overlay to be set, which happens only after run2's UI Runnable has run.
        overlay.clearOverlay();
    }

    @Override
    public void a(final com.google.a.l result, Bitmap barcode) {
        overlay.setVisibility(View.GONE);
        // A null result passes null text on; close() then gives the "" report, which stopped
        // drops.
        scanListener.onScanResult(result != null ? result.toString() : null);
        close();
    }

    protected void close() {
        // A null error makes shutdown report "" instead of "cameraAccessError".
        handleError((Throwable) null);
    }

    protected void handleError(Throwable e) {
        // Any exception from shutdown, IOException included, is discarded here, while close2 lets
        // it reach the caller.
        try {
            shutdown(e);
        } catch (Exception ioe){
        }
    }

    @Override
    public void close2() throws IOException {
        shutdown(null);
    }

    public void shutdown(Throwable e) throws IOException {
        // The scanner exists only after surfaceCreated, so closing earlier skips this step.
        if (scanner != null) {
            scanner.a();
            scanner = null;
        }
        if (e != null) {
            e.printStackTrace();
            scanListener.onScanResult("cameraAccessError");
        }  else {
            scanListener.onScanResult("");
        }
        // Runs on every shutdown, whether or not a scanner was created.
        c.a().b();
    }
}
