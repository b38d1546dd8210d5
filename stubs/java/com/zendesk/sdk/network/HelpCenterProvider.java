// Stand-in for the Zendesk support SDK (not served by the registry): the help centre, whose categories
// are the ones it holds (none are added on the device).
package com.zendesk.sdk.network;

import com.zendesk.sdk.model.helpcenter.Category;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.ArrayList;
import java.util.List;

public class HelpCenterProvider {
    private final List<Category> categories = new ArrayList<Category>();

    public void getCategories(ZendeskCallback<List<Category>> callback) {
        String notReady = ZendeskConfig.INSTANCE.notReady();
        if (notReady != null) {
            callback.onError(new ErrorResponse(notReady));
            return;
        }
        callback.onSuccess(new ArrayList<Category>(categories));
    }
}
