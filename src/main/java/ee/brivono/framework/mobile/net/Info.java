/*
 * Holder for a TokenPair, a title and a tag array, exposed through getters and with no setters.
 */
package ee.brivono.framework.mobile.net;

public class Info {

    private TokenPair pair;
    private String title;
    private String[] tags;

    public String getTitle() {
        return title;
    }

    public TokenPair getPair() {
        return pair;
    }

    public String[] getTags() {
        return tags;
    }
}
