/*
 * Base for outgoing requests. It holds a parameter table, an endpoint string and a token, all set
 * once in the constructor, and leaves error reporting to subclasses through onError.
 */
package ee.brivono.framework.mobile.net;

import java.util.Hashtable;

public abstract class BaseRequest {

    private Hashtable params;
    private String endpoint;
    private String token;

    public BaseRequest( Hashtable params,  String endpoint,  String token) {
        this.params = params;
        this.endpoint = endpoint;
        this.token = token;
    }

    public Hashtable getParams() {
       return params;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getToken() {
        return token;
    }

    public abstract void onError( Exception e);
}
