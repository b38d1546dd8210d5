/*
 * Base for stream-backed connection tasks; running one returns the response read as a string.
 */
package ee.brivono.framework.mobile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamConnection implements Task {
    protected String url;

    public StreamConnection(String url) {
        this.url = url;
    }

    /**
     * The parameter is not used; the result is whatever readResponse returns.
     */
    @Override
    public Object run2(Object parameter) throws Exception {
        return readResponse();
    }

    public abstract OutputStream openOutputStream() throws IOException;

    public abstract void send(String msg) throws IOException;

    public abstract void sendWithBody(String data, String body) throws IOException;

    public abstract InputStream openInputStream() throws IOException;

    public abstract int getResponseCode() throws IOException;

    @Override
    public abstract void close2() throws IOException;

    public abstract String readResponse() throws IOException;
}
