// Stand-in for the Zendesk support SDK (not served by the registry): a support ticket to file.
package com.zendesk.sdk.model.request;

import java.util.ArrayList;
import java.util.List;

public class CreateRequest {
    private String subject;
    private String description;
    private List<String> tags = new ArrayList<String>();
    private List<String> attachments = new ArrayList<String>();

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    /** Upload tokens answered by UploadProvider. */
    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }

    public List<String> getAttachments() {
        return attachments;
    }
}
