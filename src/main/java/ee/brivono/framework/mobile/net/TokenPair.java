/*
 * Holds a token and its secret, exposed through getters with no setters.
 */
package ee.brivono.framework.mobile.net;

public class TokenPair {

    private String token;
    private String secret;

    public String getToken() {
        return token;
    }

    public String getSecret() {
        return secret;
    }
}
