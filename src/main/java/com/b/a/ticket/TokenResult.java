package com.b.a.ticket;

/**
 * Outcome of a field check: an error text, or null and the accepted value.
 */
public class TokenResult {

    private final String error;
    private final String value;

    public TokenResult(String error, String value) {
        this.error = error;
        this.value = value;
    }

    /** Null when the value was accepted. */
    public String getError() {
        return error;
    }
}
