// Stand-in for the obfuscated barcode scanner's camera manager (com.google.a.a.a.a.c). The camera is a
// device: this drives it through the platform's android.hardware.Camera, no more than the scan screens use.
package com.google.a.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

public final class c {
    private static c instance;

    private final Context context;
    private Camera camera;
    private Rect frame;

    private c(Context context) {
        this.context = context;
    }

    public static synchronized void a(Context context) {
        if (instance == null) {
            instance = new c(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
    }

    public static c a() {
        return instance;
    }

    /** Opens the camera and shows its preview on the surface. */
    public synchronized void a(SurfaceHolder holder, Activity activity) throws IOException {
        if (camera == null) {
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("no camera");
            }
            List<String> focusModes = camera.getParameters().getSupportedFocusModes();
            if (com.google.a.h.autoFocus() && focusModes != null
                    && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
        }
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    /** Closes the camera. */
    public synchronized void b() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
            frame = null;
        }
    }

    /** Whether the open camera has a torch. */
    public synchronized boolean d() {
        if (camera == null) {
            return false;
        }
        List<String> flashModes = camera.getParameters().getSupportedFlashModes();
        return flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /** Switches the torch on or off. */
    public synchronized void a(boolean on) {
        if (d()) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    /** Where on the screen to hold the code: a centred square, three quarters of the shorter side; null while the camera is closed. */
    public synchronized Rect f() {
        if (camera == null) {
            return null;
        }
        if (frame == null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int side = Math.min(metrics.widthPixels, metrics.heightPixels) * 3 / 4;
            int left = (metrics.widthPixels - side) / 2;
            int top = (metrics.heightPixels - side) / 2;
            frame = new Rect(left, top, left + side, top + side);
        }
        return frame;
    }

    /** Hands the next preview frame (NV21, its width and height in arg1 and arg2) to the handler as message what. */
    public synchronized void requestFrame(final Handler handler, final int what) {
        if (camera != null) {
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                }
            });
        }
    }
}
