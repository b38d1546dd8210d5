// Stand-in for the obfuscated task type of Google Play services (com.google.android.gms.c.e): the outcome
// of a call, done when made; a listener added to it hears the result or the failure.
package com.google.android.gms.c;

public class e<T> {
    private final T result;
    private final Exception failure;

    public e(T result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public e<T> a(c<T> listener) {
        if (failure == null) {
            listener.a(result);
        }
        return this;
    }

    public e<T> a(b_2 listener) {
        if (failure != null) {
            listener.a(failure);
        }
        return this;
    }
}
