/*
 * Alert activity that uses the main activity class and the dialog icon.
 */
package us.quavemex;

public class AlertActivity extends ee.brivono.framework.mobile.android.BaseAlertActivity {
    public AlertActivity() {
        super(MobileNOWUSMainActivity.class, R.drawable.dialog_icon);
    }
}
