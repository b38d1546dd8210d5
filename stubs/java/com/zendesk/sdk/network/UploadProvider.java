// Stand-in for the Zendesk support SDK (not served by the registry): keeps an uploaded file's bytes
// under a new token, which a ticket then names as its attachment.
package com.zendesk.sdk.network;

import com.zendesk.sdk.model.request.UploadResponse;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UploadProvider {
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();

    public void uploadAttachment(String name, File file, String mimeType, ZendeskCallback<UploadResponse> callback) {
        String notReady = ZendeskConfig.INSTANCE.notReady();
        if (notReady != null) {
            callback.onError(new ErrorResponse(notReady));
            return;
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            callback.onError(new ErrorResponse("cannot read " + name + ": " + e));
            return;
        }
        String token = UUID.randomUUID().toString();
        synchronized (files) {
            files.put(token, bytes);
        }
        callback.onSuccess(new UploadResponse(token));
    }

    boolean holds(String token) {
        synchronized (files) {
            return files.containsKey(token);
        }
    }
}
