package ee.brivono.framework.mobile.android.zendesk;

/**
 * The resolved support-desk settings that the Zendesk SDK is initialised with.
 */
public class ZendeskSettings {
    private String zendeskUrl;
    private String applicationId;
    private String oauthClientId;

    public ZendeskSettings(String zendeskUrl, String applicationId, String oauthClientId) {
        this.zendeskUrl = zendeskUrl;
        this.applicationId = applicationId;
        this.oauthClientId = oauthClientId;
    }

    public String getZendeskUrl() {
        return zendeskUrl;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getOauthClientId() {
        return oauthClientId;
    }
}
