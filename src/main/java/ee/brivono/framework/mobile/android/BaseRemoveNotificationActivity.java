/*
 * Cancels notification 10, the id BaseAlarmReceiver cancels when no reminders remain, and finishes
 * at once without showing any UI.
 */
package ee.brivono.framework.mobile.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

public abstract class BaseRemoveNotificationActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationManager notyfyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notyfyMgr.cancel(10);

        // remove notification on start
        finish();
    }

}
