package ee.brivono.framework.mobile.android;

/**
 * What the reminder notification shows: its title and text, whether it is about a bike, and
 * whether it offers the stop and extend buttons.
 */
public class NotificationData {
    private String title;
    private String text;
    private boolean bike;
    private boolean mayStop;
    private boolean mayExtend;

    public NotificationData(String title, String text, boolean bike, boolean mayStop, boolean mayExtend) {
        this.title = title;
        this.text = text;
        this.bike = bike;
        this.mayStop = mayStop;
        this.mayExtend = mayExtend;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public boolean isBike() {
        return bike;
    }

    public boolean mayStop() {
        return mayStop;
    }

    public boolean mayExtend() {
        return mayExtend;
    }
}
