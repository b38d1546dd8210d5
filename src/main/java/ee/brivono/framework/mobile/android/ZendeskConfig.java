package ee.brivono.framework.mobile.android;

/**
 * The support-desk set-up of an app: the activity that opens the support screen, and the string
 * resource ids of the Zendesk URL, application id and OAuth client id.
 */
public class ZendeskConfig {
    private Class activityClass;
    private int zendeskUrlResId;
    private int applicationIdResId;
    private int oauthClientIdResId;

    public ZendeskConfig(Class activityClass, int zendeskUrlResId, int applicationIdResId, int oauthClientIdResId) {
        this.activityClass = activityClass;
        this.zendeskUrlResId = zendeskUrlResId;
        this.applicationIdResId = applicationIdResId;
        this.oauthClientIdResId = oauthClientIdResId;
    }

    /**
     * The activity class that "now-ui:openZendesk" starts.
     */
    public Class clearPendingTasks() {
        return activityClass;
    }

    public int getZendeskUrlResId() {
        return zendeskUrlResId;
    }

    public int getApplicationIdResId() {
        return applicationIdResId;
    }

    public int getOauthClientIdResId() {
        return oauthClientIdResId;
    }
}
