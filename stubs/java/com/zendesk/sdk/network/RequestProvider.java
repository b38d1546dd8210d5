// Stand-in for the Zendesk support SDK (not served by the registry): files support tickets here, on the
// device, each with the identity that was set; an attachment must be a token that UploadProvider answered.
package com.zendesk.sdk.network;

import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.request.CreateRequest;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.List;

public class RequestProvider {
    private final List<CreateRequest> tickets = new ArrayList<CreateRequest>();
    private final List<Identity> requesters = new ArrayList<Identity>();

    public void createRequest(CreateRequest request, ZendeskCallback<CreateRequest> callback) {
        String notReady = ZendeskConfig.INSTANCE.notReady();
        if (notReady != null) {
            callback.onError(new ErrorResponse(notReady));
            return;
        }
        UploadProvider uploads = ZendeskConfig.INSTANCE.provider().uploadProvider();
        for (String token : request.getAttachments()) {
            if (!uploads.holds(token)) {
                callback.onError(new ErrorResponse("unknown attachment " + token));
                return;
            }
        }
        synchronized (tickets) {
            tickets.add(request);
            requesters.add(ZendeskConfig.INSTANCE.getIdentity());
        }
        callback.onSuccess(request);
    }
}
