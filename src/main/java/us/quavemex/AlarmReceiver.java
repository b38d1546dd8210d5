/*
 * Alarm receiver that passes the main activity, the alert activity and both status bar icons to
 * its base class.
 */
package us.quavemex;

public class AlarmReceiver extends ee.brivono.framework.mobile.android.BaseAlarmReceiver {
    public AlarmReceiver() {
        super(MobileNOWUSMainActivity.class, AlertActivity.class, MobileNOWUSMainActivity.getStatusBarIcon(),
                MobileNOWUSMainActivity.getStatusBarBikeIcon());
    }
}
