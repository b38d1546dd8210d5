package ee.brivono.framework.mobile.model;

/**
 * The encoded body of a request and the Authorization header value that goes with it (null when
 * none is sent).
 */
public class RequestBody {

    private String body;
    private String authorization;

    public RequestBody(String body, String authorization) {
        this.body = body;
        this.authorization = authorization;
    }

    public String getBody() {
        return body;
    }

    public String getAuthorization() {
        return authorization;
    }
}
