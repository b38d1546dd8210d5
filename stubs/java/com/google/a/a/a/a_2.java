// Stand-in for the obfuscated barcode scanner (com.google.a.a.a.a_2): what a scan screen gives the decoder.
package com.google.a.a.a;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.a.l;

public interface a_2 {
    /** The decoder running for this screen. */
    Handler a();

    /** Clears the overlay for a new scan. */
    void b();

    /** The overlay that marks the points found. */
    h c();

    /** A code was decoded. */
    void a(l result, Bitmap barcode);
}
