// Stand-in for the Zendesk support SDK (not served by the registry): the providers of ZendeskConfig.
package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.network.HelpCenterProvider;
import com.zendesk.sdk.network.RequestProvider;
import com.zendesk.sdk.network.UploadProvider;

public class ProviderStore {
    private final RequestProvider requests = new RequestProvider();
    private final UploadProvider uploads = new UploadProvider();
    private final HelpCenterProvider helpCenter = new HelpCenterProvider();

    public RequestProvider requestProvider() {
        return requests;
    }

    public UploadProvider uploadProvider() {
        return uploads;
    }

    public HelpCenterProvider helpCenterProvider() {
        return helpCenter;
    }
}
