/*
 * Provides a full-size, focusable camera surface for the scanner screen. Back is turned into a
 * call to the listener given at construction, and the menu, focus and camera keys are consumed.
 */
package ee.brivono.framework.mobile.android;

import android.content.Context;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

public class ScanSurfaceView extends SurfaceView {

    private OnClickListener clickListener;

    public ScanSurfaceView(Context context, OnClickListener listener) {
        super(context);
        this.clickListener = listener;
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        setFocusable(true);
        // Focus in touch mode lets the view receive onKeyDown while the screen is touched.
        setFocusableInTouchMode(true);
        setEnabled(true);
        setClickable(true);
        setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The listener gets a null view; BarcodeScanner's listener calls close() with it.
            clickListener.onClick(null);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Consumed so the menu key does nothing on this screen.
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_FOCUS || keyCode == KeyEvent.KEYCODE_CAMERA) {
            // Camera and focus keys are consumed
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
