/*
 * Shows a full-screen camera surface with the overlay h on the app's activity and turns the first
 * result or failure of a run into one call to the item's renderer. run2 attaches the activity and
 * builds a MessageCallback. It then switches the window to full screen on the UI thread, builds
 * the views and hands them to showCamera; surfaceCreated later starts the b_2 session. A result
 * arrives through a(result, bitmap) or sendStatus, and finishCamera, reportError and close2 all
 * end in shutdown, which stops the session and sends a final message. The cancelled flag, set by
 * restoreWindow, lets only the first message or error of a run restore the window and possibly
 * reach the renderer.
 */
package ee.brivono.framework.mobile.android;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import com.google.a.a.a.h;

import ee.brivono.framework.mobile.menu.ItemInfo;

import java.io.IOException;

public class CameraController implements com.google.a.a.a.a_2, ee.brivono.framework.mobile.Task {
  /**
   * Below API 8 the camera screen is forced to landscape and the orientation is put back on
   * restore; at 8 and above orientation is left alone.
   */
  public static boolean isApi8OrAbove = android.os.Build.VERSION.SDK_INT >= 8;
  private String configUrl;
  private com.google.a.a.a.b_2 session;
  /**
   * Last activity successfully passed to com.google.a.a.a.a.c.a; shared by all instances, so the
   * call is repeated only when the activity changes.
   */
  private static Activity activity;
  private MessageCallback resultCallback;
  private h overlay;
  private boolean cancelled;
  /**
   * Most recent controller to start run2; sendStatus routes text through its callback.
   */
  private static CameraController instance;
  /**
   * Cleared by the footer button so the message sent while closing does not reach the renderer;
   * onError does not check it.
   */
  private boolean resultPending;
  private static String logTag = "NOWCam";

  @Override
  public void close2() throws IOException {
    shutdown(null);
  }

  public CameraController(String configUrl) {
    this.configUrl = configUrl;
  }

  /**
   * The check and update happen under the class lock, so two calls with the same new activity make
   * the call once. The field changes only after success, so a failure is retried next time; the
   * cause is rethrown as an IOException carrying only its message.
   */
  private static synchronized void attachActivity(Activity activity) throws IOException {
    if (activity != CameraController.activity) {
      try {
        com.google.a.a.a.a.c.a(activity.getApplication());
        CameraController.activity = activity;
      } catch (Exception ex) {
        android.util.Log.w(logTag, ex);
        throw new IOException(ex.getMessage());
      }
    }
  }

  @Override
  public Object run2(Object param) throws Exception {
    final Activity activity = (Activity) ee.brivono.framework.mobile.StringUtil.cacheGet("appClassInstance");
    // LWUITActivity.f is cleared for the camera session and set back to true when setup fails or
    // shutdown finishes.
    com.codename1.impl.android.LWUITActivity.f = false;
    try {
      final ItemInfo item = param instanceof ItemInfo ? (ItemInfo) param : null;
      resultPending = true;
      // One-element array so the UI-thread runnable can store the original orientation where the
      // callbacks can read it; -1 is SCREEN_ORIENTATION_UNSPECIFIED, used if a callback fires
      // before it is stored.
      final int origOrientation[] = new int[] {-1};
      attachActivity(activity);


      // Trace: a scan result calls onMessage(text), which restores the window, sets cancelled and
      // passes text to the renderer; the onMessage("") from the following shutdown is then
      // ignored.
      resultCallback = new MessageCallback() {
        public void onMessage(String text) {
          if (!cancelled) {
            restoreWindow(activity, origOrientation[0]);
            if (resultPending && item != null) {
              item.getRenderer().onName(text);
            }
          }
        }
        public void onError(Throwable throwable) {
          if (!cancelled) {
            restoreWindow(activity, origOrientation[0]);
            if (throwable != null) {
              System.out.println("err: " + throwable);
              throwable.printStackTrace();
            }
            if (item != null) {
              item.getRenderer().onName(null);
            }
          }
        }
      };
      instance = this;

      // Reset after the callback exists so a controller that ran before can report again.
      cancelled = false;

      final SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
        public void surfaceCreated(final SurfaceHolder surfaceholder) {
          if (!cancelled) {
            try {
              com.google.a.a.a.a.c.a().a(surfaceholder, activity);
              // The session is built with this controller as its first argument; b_2 is also the
              // Handler returned by a().
              session = new com.google.a.a.a.b_2(CameraController.this, null, null);
            } catch (final Throwable ex) {
              // The error is posted to this thread's Handler, so shutdown runs after
              // surfaceCreated returns rather than inside it.
              new Handler().post(new Runnable() {
                public void run() {
                  reportError(ex);
                }
              });
            }
          }
        }

        public void surfaceChanged(SurfaceHolder holder, int i, int j, int k) {
        }

        public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        }
      };

      activity.runOnUiThread(new Runnable() {
        public void run() {
          try {
            com.google.a.h.a(item != null && item.isFocusable());
            AndroidBarUtils.prepareActivity(activity);
            origOrientation[0] = activity.getRequestedOrientation();
            if (!isApi8OrAbove) {
              activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

            final ScanSurfaceView scanSurface = new ScanSurfaceView(activity, new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                finishCamera();
              }
            });
            // Only created when the item has a layout; pressing it closes the camera without
            // delivering a result and then performs the layout's map settings.
            View.OnClickListener footerListener = null;
            if (item != null && item.getLayout() != null) {
              footerListener = new View.OnClickListener() {
                public void onClick(View arg0) {
                  resultPending = false;
                  finishCamera();
                  item.getLayout().getMapSettings().perform();
                }
              };;
            }

            // The third argument is true only when configUrl ends in "=2".
            overlay = new h(activity, new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                finishCamera();
              }
            }, configUrl.endsWith("=2"), item, footerListener );
            showCamera(scanSurface, callback, overlay, activity);
          } catch (Throwable ex) {
            // A setup failure goes through onError, which restores the window and gives the
            // renderer null.
            resultCallback.onError(ex);
            com.codename1.impl.android.LWUITActivity.f = true;
          }
        }
      });
    } catch (Exception ex) {
      // Reached for example when attachActivity fails; nothing is reported to the item on this
      // path.
      com.codename1.impl.android.LWUITActivity.f = true;
    }
    return null;
  }

  /**
   * cancelled is set before the UI work is queued, so later messages are dropped at once even
   * though the window is restored asynchronously.
   */
  private void restoreWindow(final Activity activity, final int origOrientation) {
    cancelled = true;
    activity.runOnUiThread(new Runnable() {
      public void run() {
        if (!isApi8OrAbove) {
          activity.setRequestedOrientation(origOrientation);
        }
        // setFlags with value 0 and the fullscreen mask clears only FLAG_FULLSCREEN.
        activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AndroidBarUtils.attachMainView(activity);
        // Undoes the debugEnabled = true set in showCamera.
        AndroidApp.debugEnabled = false;
      }

    });
  }

  public static void showCamera(ScanSurfaceView scanSurface, SurfaceHolder.Callback callback,
      h overlay, Activity activity) {
    FrameView main = new FrameView(activity);
    SurfaceHolder holder = scanSurface.getHolder();
    // Push-buffer type is what camera previews required on old Android releases; later releases
    // ignore it.
    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    holder.addCallback(callback);

    main.addView(scanSurface);
    main.addView(overlay);
    activity.setContentView(main);
    AndroidApp.debugEnabled = true;
    overlay.setVisibility(View.VISIBLE);

    scanSurface.requestFocus();
  }

  protected void finishCamera() {
    reportError((Throwable) null);
  }

  /**
   * Exceptions from shutdown are swallowed so click handlers and the posted error task never
   * throw.
   */
  protected void reportError(Throwable error) {
    try {
      shutdown(error);
    } catch (Exception ex) {
    }
  }

  public static void sendStatus(String text) {
    if (instance != null) {
      // null is sent as an empty string.
      instance.resultCallback.onMessage(text == null ? "" : text);
    }
  }
  
  /**
   * Stops and drops the session first, then reports: an error sends "cameraAccessError", a normal
   * close sends an empty message. The flag f is restored even when this throws.
   */
  public void shutdown(Throwable error) throws IOException {
    try {
      if (session != null) {
        session.a();
        session = null;
      }
      if (error != null) {
        error.printStackTrace();
        resultCallback.onMessage("cameraAccessError");
      } else {
        resultCallback.onMessage("");
      }
  
      com.google.a.a.a.a.c.a().b();
    } finally {
      com.codename1.impl.android.LWUITActivity.f = true;
    }
  }

  @Override
  public Handler a() {
    return session;
  }

  @Override
  public h c() {
    return overlay;
  }

  @Override
  public void b() {
    overlay.clearOverlay();
  }

  /**
   * Hides the overlay, forwards the result text (null when there is none) and closes; the close's
   * own empty message arrives after cancelled is set and is dropped.
   */
  @Override
  public void a(com.google.a.l result, Bitmap thumbnailBitmap) {
    overlay.setVisibility(View.GONE);
    resultCallback.onMessage(result != null ? result.toString() : null);
    finishCamera();
  }
}
