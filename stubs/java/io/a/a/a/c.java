// Stand-in for the obfuscated crash reporter's SDK core (io.a.a.a.c): starts the kits it is given, in
// their dependency order, each initialising on the SDK's executor.
package io.a.a.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class c {
    private static c instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Starts the SDK once; later calls answer the running one. */
    public static synchronized c a(Context context, i... kits) {
        if (instance == null) {
            instance = new c();
            List<i> ordered = new ArrayList<i>(Arrays.asList(kits));
            Collections.sort(ordered);
            for (i kit : ordered) {
                kit.a(context, instance, null, null);
                kit.p();
            }
        }
        return instance;
    }

    public ExecutorService e() {
        return executor;
    }
}
