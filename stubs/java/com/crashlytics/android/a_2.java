// Stand-in for the obfuscated crash reporter's crash kit (com.crashlytics.android.a_2). No report leaves
// the device: non-fatal exceptions are kept, and so is the user identifier.
package com.crashlytics.android;

import io.a.a.a.i;

import java.util.ArrayList;
import java.util.List;

public class a_2 extends i<Void> {
    private static final List<Throwable> reports = new ArrayList<Throwable>();
    private static String userIdentifier;

    public static void a(Throwable throwable) {
        synchronized (reports) {
            reports.add(throwable);
        }
    }

    public static void a(String identifier) {
        userIdentifier = identifier;
    }

    @Override
    protected Void f() {
        return null;
    }

    @Override
    public String b() {
        return "crashreport";
    }

    @Override
    public String a() {
        return "1.0";
    }
}
