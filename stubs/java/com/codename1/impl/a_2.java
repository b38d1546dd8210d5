// Stand-in for the obfuscated Codename One UI layer: CodenameOneImplementation, the platform behind the Display.
package com.codename1.impl;

public class a_2 {
    private static com.codename1.j.a_2 pushCallback;

    /** setPushCallback */
    public static void a(com.codename1.j.a_2 callback) {
        pushCallback = callback;
    }

    /** A component standing for a native view (it draws nothing on the stand-in screen). */
    public com.codename1.l.aa A(Object nativeView) {
        return new com.codename1.l.aa();
    }

    // Uncertain role (asked whether a text field is being edited): no native in-place editor runs here, so false.
    public boolean c(com.codename1.l.j cmp) {
        return false;
    }
}
