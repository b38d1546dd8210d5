// Stand-in for the Zendesk support SDK (not served by the registry): why a provider call failed.
package com.zendesk.service;

public class ErrorResponse {
    private final String reason;

    public ErrorResponse(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return reason;
    }
}
