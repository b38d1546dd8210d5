package ee.brivono.framework.mobile.android;

/**
 * One stored parking reminder, as read back from "remindersSharedPref". np is the stored "np"
 * flag (no restriction), which nothing reads back yet.
 */
public class DeviceEntry extends NotificationData {
    private boolean np;

    public DeviceEntry(String title, String text, boolean bike, boolean mayStop, boolean mayExtend, boolean np) {
        super(title, text, bike, mayStop, mayExtend);
        this.np = np;
    }
}
