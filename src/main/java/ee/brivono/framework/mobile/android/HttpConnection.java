/*
 * Adapts HttpURLConnection to the framework's StreamConnection task for the http and https
 * schemes, with one factory per scheme that builds a new HttpConnection for each opened URL. A
 * caller first calls send to create the connection, then sets headers with sendWithBody, then
 * writes through openOutputStream for POST and reads the response code, message or input stream.
 * close2 closes the input stream only if it was opened, then disconnects.
 */
package ee.brivono.framework.mobile.android;

import android.content.Context;
import android.os.Build;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.StreamConnection;
import ee.brivono.framework.mobile.Task;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpConnection extends StreamConnection {

    /**
     * The factories are not kept here; only their construction with each scheme name is relied on.
     */
    public static void registerProtocols() {

        new HttpFactory("http");
        new HttpFactory("https");
    }

    private static boolean verified = false;

    /**
     * Returns at once on any API level other than 7. On level 7 it reads the string resource with
     * the given id and sets verified only on an exact match.
     */
    public static void checkSdk(Context context, int certificate) {

        if (Build.VERSION.SDK_INT != 7) {
            return;
        }

        String checksum = context.getString(certificate);
        if ("vendor.example".equals(checksum)) {

            verified = true;
        }
    }
    protected HttpURLConnection connection;

    /**
     * Set by openInputStream, so that close2 closes an input stream only when the caller actually
     * opened one.
     */
    private boolean inputOpened = false;

    public HttpConnection(final String url) {
        super(url);

        if ("https://systemRestarted".equals(url)) {
            return;
        }
    }

    @Override
    public Object run2(final Object o) throws Exception {

        return super.run2(o);
    }

    @Override
    public void send(final String method) throws IOException {

        // Each instance carries one request; a second send fails instead of replacing the live
        // connection.
        if (connection != null) {
            throw new IllegalStateException("request already created");
        }

        // Method names are compared case-sensitively, so "get" falls through to the exception
        // branch.
        if ("GET".equals(method)) {

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.setRequestMethod("GET");

        } else if ("POST".equals(method)) {

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
        } else {
            throw new IllegalArgumentException("invalid request method");
        }

        // The 15000 ms connect timeout applies to both methods; no read timeout is set here.
        connection.setConnectTimeout(15000);
    }

    @Override
    public void sendWithBody(final String name, final String value) throws IOException {

        // Headers go on the connection that send created, so this call must come after send and
        // before either stream is opened.
        if (connection == null) {
            throw new IllegalStateException("request must be set up before headers");
        }

        // Content-Length is dropped in any letter case, which leaves the body length to
        // HttpURLConnection.
        if (!"Content-Length".equalsIgnoreCase(name)) {
            connection.setRequestProperty(name, value);
        }
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        // Only the POST branch of send enables output on the connection.
        return connection.getOutputStream();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        inputOpened = true;
        return connection.getInputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public String readResponse() throws IOException {
        return connection.getResponseMessage();
    }

    @Override
    public void close2() throws IOException {

        if (connection != null) {

            // A failure to close is only printed, and disconnect still runs afterwards.
            if (inputOpened) {
                try {
                    this.connection.getInputStream().close();
                } catch (Exception e) {
                    System.out.println("in close p: " + e);
                }
            }

            this.connection.disconnect();
        }
    }

    /**
     * Maps its scheme to a new HttpConnection for each URL and holds no state of its own.
     */
    private static class HttpFactory extends ConnectionManager.ProtocolHandler {

        public HttpFactory(final String p) {
            super(p);
        }

        @Override
        public Task open(final String url) {
            return new HttpConnection(url);
        }
    }
}
