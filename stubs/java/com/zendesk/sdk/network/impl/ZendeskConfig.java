// Stand-in for the Zendesk support SDK (not served by the registry): set-up and the current identity.
// Providers answer an error until init has been given a URL and an application id and an identity is set.
package com.zendesk.sdk.network.impl;

import android.content.Context;

import com.zendesk.sdk.model.access.Identity;

public enum ZendeskConfig {
    INSTANCE;

    private final ProviderStore providers = new ProviderStore();
    private String url;
    private String appId;
    private String clientId;
    private Identity identity;

    public void init(Context context, String url, String appId, String oauthClientId) {
        this.url = url;
        this.appId = appId;
        this.clientId = oauthClientId;
    }

    public void setIdentity(Identity identity) {
        this.identity = identity;
    }

    public ProviderStore provider() {
        return providers;
    }

    /** Null when set up, else why not. */
    public String notReady() {
        if (url == null || url.isEmpty() || appId == null || appId.isEmpty()) {
            return "Zendesk is not initialised";
        }
        return identity == null ? "no identity set" : null;
    }

    public Identity getIdentity() {
        return identity;
    }
}
