// Stand-in for the obfuscated task type of Google Play services (com.google.android.gms.c.c): hears success.
package com.google.android.gms.c;

public interface c<T> {
    void a(T result);
}
