// Stand-in for the Zendesk support SDK (not served by the registry). Its support screen is the vendor's
// UI and is not rebuilt: show() starts nothing, and the opening screen stays until the user leaves it.
package com.zendesk.sdk.support;

import android.content.Context;

public class SupportActivity {
    public static class Builder {
        public void show(Context context) {
        }
    }
}
