// Stand-in for the obfuscated SMS retriever of Google Play services (com.google.android.gms.auth.api.a.a_2).
// The retriever is a device service: starting it succeeds at once, and no message comes from it.
package com.google.android.gms.auth.api.a;

import android.app.Activity;

import com.google.android.gms.c.e;

public class a_2 {
    /** The retriever client for the activity. */
    public static a_2 a(Activity activity) {
        return new a_2();
    }

    /** Starts listening for the verification SMS. */
    public e<Void> a() {
        return new e<Void>(null, null);
    }
}
