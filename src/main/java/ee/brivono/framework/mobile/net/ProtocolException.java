/*
 * Checked exception that stores a code and a detail string in addition to the message passed to
 * Exception.
 */
package ee.brivono.framework.mobile.net;

public class ProtocolException extends Exception {

    private String code;
    private String detail;

    public ProtocolException( String message, String code, String detail) {
        super( message);

        this.code = code;
        this.detail = detail;
    }
}
