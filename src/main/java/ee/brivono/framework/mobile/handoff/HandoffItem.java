package ee.brivono.framework.mobile.handoff;

/**
 * What Handoff passes from the platform to the app: a notification with a title and a body.
 */
public interface HandoffItem {
    String getTitle();

    String getBody();
}
