package ee.brivono.framework.mobile.handoff;

/**
 * A push notification that the platform hands to the app; either text may be null.
 */
public class PushMessage implements HandoffItem {

    private String title;
    private String body;

    public PushMessage(String title, String body) {
        this.title = title;
        this.body = body;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
