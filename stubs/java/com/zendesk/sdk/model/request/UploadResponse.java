// Stand-in for the Zendesk support SDK (not served by the registry): the answer to an upload.
package com.zendesk.sdk.model.request;

public class UploadResponse {
    private final String token;

    public UploadResponse(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
