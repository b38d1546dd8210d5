// Stand-in for the obfuscated Codename One UI layer: the Android implementation's statics (context, activity, main view).
package com.codename1.impl.android;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class d {
    private static Activity activity;
    private static View mainView;
    private static com.codename1.j.a_2 pushCallback;

    private d() {
    }

    /** startContext: the context (an activity) that the Display works with; a new activity gets its own main view. */
    public static synchronized void a(Context ctx) {
        if (ctx instanceof Activity && ctx != activity) {
            activity = (Activity) ctx;
            mainView = new FrameLayout(ctx);
        }
    }

    /** Hands the push callback and the activity it belongs to. */
    public static synchronized void a(com.codename1.j.a_2 callback, LWUITActivity owner) {
        pushCallback = callback;
        a((Context) owner);
    }

    /** The main view, the activity's content. */
    public static synchronized View aV() {
        return mainView;
    }

    /** The current activity. */
    public static synchronized Activity aW() {
        return activity;
    }

    /** stopContext: releases the activity when it is destroyed. */
    public static synchronized void b(LWUITActivity owner) {
        if (activity == owner) {
            activity = null;
            mainView = null;
        }
    }
}
