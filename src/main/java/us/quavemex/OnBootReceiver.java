package us.quavemex;

/**
 * Listener for boot completion. This will be called when the device finishes booting.
 */
public class OnBootReceiver extends ee.brivono.framework.mobile.android.BaseOnBootReceiver {

    public OnBootReceiver() {
        // Same arguments as AlarmReceiver, so after boot the same activity, receiver and icons are
        // used.
        super(MobileNOWUSMainActivity.class, AlarmReceiver.class, MobileNOWUSMainActivity.getStatusBarIcon(),
                MobileNOWUSMainActivity.getStatusBarBikeIcon());
    }

}
