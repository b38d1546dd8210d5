// Stand-in for the obfuscated task type of Google Play services (com.google.android.gms.c.b_2): hears failure.
package com.google.android.gms.c;

public interface b_2 {
    void a(Exception e);
}
