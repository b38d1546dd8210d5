/*
 * Request variant tagged with a label. Its response arrives as plain text through the abstract
 * onText callback.
 */
package ee.brivono.framework.mobile.net;

import java.util.Hashtable;

public abstract class TextRequest extends BaseRequest {

    private String label;

    public TextRequest(String label, Hashtable params,  String endpoint,  String token) {
        super(params, endpoint, token);

        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public abstract void onText( String text);
}
