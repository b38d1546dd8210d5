package ee.brivono.framework.mobile.net;

/**
 * Tells when a separate web view has reached the URL that ends its flow.
 */
public class AndroidWebviewUrlFilter {

    private String endUrl;

    /**
     * endUrl ends the flow (null or "" never matches); the request code and the form name are
     * handed back by the activity itself.
     */
    public AndroidWebviewUrlFilter(String endUrl, int requestCode, String formName) {
        this.endUrl = endUrl;
    }

    public boolean matches(String url) {
        return endUrl != null && endUrl.length() > 0 && url != null && url.startsWith(endUrl);
    }
}
