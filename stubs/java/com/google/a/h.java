// Stand-in for the obfuscated barcode scanner (com.google.a.h): the scanner-wide focus option, set for each
// scan from the item; the camera stand-in reads it when it opens.
package com.google.a;

public final class h {
    private static volatile boolean autoFocus;

    public static void a(boolean on) {
        autoFocus = on;
    }

    public static boolean autoFocus() {
        return autoFocus;
    }
}
