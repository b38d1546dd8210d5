// Stand-in for the Zendesk support SDK (not served by the registry): who files the requests.
package com.zendesk.sdk.model.access;

public interface Identity {
}
