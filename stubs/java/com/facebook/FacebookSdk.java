// Stand-in for the analytics SDK's settings class (com.facebook.FacebookSdk), an outside analytics and ad service that
// is not rebuilt. The app reaches it by reflection (NativeCommandHandler, now-ui:isLimitEventAndDataUsageLog and
// setLimitEventAndDataUsageLog). No data leaves the device: only the user's choice to limit event and data usage is
// kept, in the app's preferences.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static final String PREFERENCES = "analytics-sdk-stand-in";
    private static final String LIMIT = "limitEventAndDataUsage";

    private FacebookSdk() {
    }

    public static boolean getLimitEventAndDataUsage(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(LIMIT, false);
    }

    public static void setLimitEventAndDataUsage(Context context, boolean limitEventUsage) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(LIMIT, limitEventUsage).apply();
    }
}
