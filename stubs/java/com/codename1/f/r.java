// Stand-in for the obfuscated Codename One UI layer: Util, URL encoding.
package com.codename1.f;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class r {
    private r() {
    }

    /** encodeUrl: UTF-8, spaces as %20. */
    public static String a(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
