/*
 * Holds an account's name with an optional secret and region; the one-argument constructor leaves
 * both null.
 */
package ee.brivono.framework.mobile.net;

public class Account2 {

    private String name;
    private String secret;
    private String region;

    public Account2( String name) {

        this( name, null, null);
    }

    public Account2( String name, String secret, String region) {

        this.name = name;
        this.secret = secret;
        this.region = region;
    }
}
