// Stand-in for the obfuscated Codename One UI layer: AndroidNativeUtil, renderers of native views into bitmaps.
package com.codename1.impl.android;

import android.graphics.Bitmap;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class f {
    /** BitmapViewRenderer */
    public interface a_2 {
        Bitmap a(View view, int width, int height);
    }

    private static final Map<Class, a_2> renderers = new HashMap<Class, a_2>();

    private f() {
    }

    /** registerViewRenderer: the renderer used for views of that class. */
    public static synchronized void a(Class viewClass, a_2 renderer) {
        renderers.put(viewClass, renderer);
    }
}
