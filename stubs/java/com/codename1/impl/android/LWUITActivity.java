// Stand-in for the obfuscated Codename One UI layer: the Activity that hosts the Display.
package com.codename1.impl.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

public class LWUITActivity extends Activity {
    // Uncertain role (cleared before the camera is used, set after): kept as the flag the camera code sets.
    public static boolean f;

    private boolean waitingForResult;
    private boolean restorePending;

    public LWUITActivity() {
    }

    /** Hands this activity to the Android implementation as the Display's context and shows its main view. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d.a((Context) this);
        setContentView(d.aV());
    }

    /** Starting an activity for a result waits for it until onActivityResult clears the flag with d(false). */
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        waitingForResult = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    /** setWaitingForResult */
    public void d(boolean waiting) {
        waitingForResult = waiting;
    }

    public boolean isWaitingForResult() {
        return waitingForResult;
    }

    public void setRestorePending(boolean pending) {
        restorePending = pending;
    }

    /** Called once a saved form is shown again after the activity resumed. */
    public void onFormRestored() {
    }

    /** The back key goes to the Display (the form's back command, or closing the dialog in front). */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && com.codename1.l.n.d().backKey()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Every URL is allowed unless a subclass narrows it. */
    public boolean isUrlAllowed(String url) {
        return true;
    }

    /** The app's controller, given by the subclass. */
    protected Object getController() {
        return null;
    }
}
