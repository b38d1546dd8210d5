// Stand-in for the obfuscated Codename One UI layer: the e-mail address check.
package com.codename1.l.i;

import java.util.regex.Pattern;

// Uncertain role (a singleton whose a(String) checks the e-mail field): decided as an e-mail address validator.
public class b_2 {
    private static final b_2 INSTANCE = new b_2();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");

    private b_2() {
    }

    public static b_2 a() {
        return INSTANCE;
    }

    public boolean a(String value) {
        return value != null && EMAIL.matcher(value.trim()).matches();
    }
}
