/*
 * Wraps a single URL string, set once at construction and read back unchanged.
 */
package ee.brivono.framework.mobile.net;

public class Endpoint {

    private String url;

    public Endpoint( String url){

        this.url = url;
    }

    public String getUrl() {

        return url;
    }
}
