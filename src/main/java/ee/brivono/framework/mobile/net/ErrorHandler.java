package ee.brivono.framework.mobile.net;

/**
 * An error reported by the native layer (a web page or a failed request): the message, whether it
 * was the server's own error reply, the pending service URL that came with it, and whether it was
 * an I/O or a parse failure.
 */
public class ErrorHandler {

    private boolean backendError;
    private String message;
    private String serviceUrl;
    private boolean ioError;
    private boolean parseError;

    public ErrorHandler(boolean backendError, String message, String serviceUrl, boolean ioError, boolean parseError) {
        this.backendError = backendError;
        this.message = message;
        this.serviceUrl = serviceUrl;
        this.ioError = ioError;
        this.parseError = parseError;
    }

    /**
     * True for the server's own error reply, whose message is shown as it is.
     */
    public boolean hasMessage() {
        return backendError && message != null;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The pending service URL of a server error, or null.
     */
    public String getTitle() {
        return serviceUrl;
    }

    public boolean isIoError() {
        return ioError;
    }

    public boolean isParseError() {
        return parseError;
    }
}
