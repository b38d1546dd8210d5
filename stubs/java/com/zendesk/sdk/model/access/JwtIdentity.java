// Stand-in for the Zendesk support SDK (not served by the registry): a user known by a JWT token.
package com.zendesk.sdk.model.access;

public class JwtIdentity implements Identity {
    private final String token;

    public JwtIdentity(String token) {
        this.token = token;
    }
}
