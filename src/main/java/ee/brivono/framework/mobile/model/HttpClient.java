/*
 * Sends HTTP requests over the framework's StreamConnection and hands each response to a consumer
 * the caller supplies. The XML and JSON helpers wrap sendRequest, which goes through
 * sendRequestInternal: buildUrl picks the target, buildRequestBody forms the body, the method and
 * headers are sent before any body bytes, and the response is read either on a blocking path or
 * through a StreamLoader callback. isAsyncSupported chooses between those two paths. fetchImage
 * and fetchString do plain GETs, and every path closes its streams and its connection quietly.
 */
package ee.brivono.framework.mobile.model;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.StreamConnection;
import ee.brivono.framework.mobile.StreamLoader;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.collections.MapStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.xml.sax.InputSource;

public class HttpClient {

    /**
     * Parses the response as XML by wrapping the reader in a SAX InputSource for sourceParser.
     * Only after the whole request returns does fixScidUrl adjust the pendingServiceURL of parser,
     * which is a separate argument from sourceParser.
     */
    public static void sendXmlRequest(String method, Hashtable parameters, String deviceData,
            String serverAndScript, ResponseParser parser, SourceParser sourceParser, BookingResult booking)
            throws Exception {
        HttpClient.sendRequest(method, parameters, deviceData, serverAndScript, booking,
                new ReaderConsumer() {
                    @Override
                    public void consume(InputStreamReader reader) throws Exception {
                        InputSource source = new InputSource(reader);
                        sourceParser.parse(source);
                    }
                }
        );
        HttpClient.fixScidUrl(parser);
    }

    public static MapStore sendJsonRequest(String method, Hashtable parameters,
            String deviceData, String serverAndScript, BookingResult booking) throws Exception {
        // A one-element array lets the anonymous consumer hand its result back. It stays null
        // unless the consumer runs.
        final MapStore result[] = new MapStore[1];
        HttpClient.sendRequest(method, parameters, deviceData, serverAndScript, booking,
                new ReaderConsumer() {
                    @Override
                    public void consume(InputStreamReader reader) throws Exception {
                        // JSON parsing is delegated to a Task that ConnectionManager returns by
                        // name, and the result of its run2 call is cast to MapStore.
                        Task task = ConnectionManager.openConnection("now-util:parseJSONFromInputStreamReader");
                        result[0] = (MapStore) task.run2(reader);
                    }
                }
        );
        return result[0];
    }

    /**
     * Byte-stream variant. contentType and postData are null, so any POST body is form-encoded.
     */
    public static void sendRequest(String method, Hashtable parameters, String deviceData,
            String serverAndScript, BookingResult booking, StreamConsumer consumer) throws Exception {
        sendRequestInternal(method, parameters, deviceData, serverAndScript, booking, null, consumer, null, null);
    }

    /**
     * Character variant. The consumer gets the response wrapped in a UTF-8 reader.
     */
    public static void sendRequest(String method, Hashtable parameters, String deviceData,
            String serverAndScript, BookingResult booking, ReaderConsumer consumer) throws Exception {
        sendRequestInternal(method, parameters, deviceData, serverAndScript, booking, consumer, null,
                null, null);
    }

    /**
     * When serverAndScript is null, the base URL comes from booking and deviceData is appended as
     * a query: serverUrl "S" with deviceData "a=1" gives "S?a=1", and an empty deviceData adds
     * nothing. A non-null serverAndScript is used as it is, and deviceData is ignored.
     */
    public static String buildUrl(String deviceData, String serverAndScript,
            BookingResult booking) {
        String url;
        if (serverAndScript == null) {
            url = booking.serverUrl;
            if (deviceData != null && deviceData.length() > 0) {
                url += "?" + deviceData;
            }
        } else {
            url = serverAndScript;
        }
        return url;
    }

    /**
     * A non-null parameters table makes the request a POST with a body, and null makes it a GET
     * with no body. Only one consumer is used: streamConsumer wins when it is set, otherwise
     * readerConsumer must be non-null. booking must be non-null because its userAgent is sent on
     * every request.
     */
    public static void sendRequestInternal(String method, Hashtable parameters,
            String deviceData, String serverAndScript, BookingResult booking,
            ReaderConsumer readerConsumer, StreamConsumer streamConsumer, String contentType,
            String postData) throws Exception {
        String url = buildUrl(deviceData, serverAndScript, booking);
        StreamConnection httpConnection = (StreamConnection) ConnectionManager.openConnection(url);
        byte[] outputData = null;
        OutputStream os = null;
        InputStream is = null;
        InputStreamReader isr = null;
        try {
            // Set headers for both GET and POST
            if (parameters != null) {
                RequestBody requestBody = buildRequestBody(method, parameters, serverAndScript, booking, contentType, postData);
                // Content-Length below counts these UTF-8 bytes, not characters, so a value such
                // as "ä" adds two.
                outputData = requestBody.getBody().getBytes("utf-8");

                // The request method is sent before any header line.
                httpConnection.send("POST");
                String authorization = requestBody.getAuthorization();
                // Only the JSON body path sets an authorization value, which it takes from the
                // parameters table.
                if (authorization != null) {
                    httpConnection.sendWithBody("Authorization", authorization);
                }
                httpConnection.sendWithBody("Content-Length", String.valueOf(outputData.length));
                httpConnection.sendWithBody("Content-Type",
                        contentType != null ? contentType : "application/x-www-form-urlencoded");
            } else {
                httpConnection.send("GET");
                httpConnection.sendWithBody("Content-Length", String.valueOf(0));
                httpConnection.sendWithBody("Content-Type", "text/html");
            }
            httpConnection.sendWithBody("User-Agent", booking.userAgent);

            // Body bytes are written only after all headers have been sent.
            if (outputData != null) {
                os = httpConnection.openOutputStream();
                os.write(outputData);
            }

            if (isAsyncSupported()) {
                // Exceptions inside the loader callback cannot leave it, so they are stored here
                // and rethrown once load returns. A failure while closing the stream overwrites an
                // earlier one.
                final Exception[] error = new Exception[1];
                StreamLoader pageLoader = (StreamLoader) httpConnection;
                // With forceRefresh set, the loader is started before load is called.
                if (booking.forceRefresh) {
                    pageLoader.start();
                }

                pageLoader.load(new ee.brivono.framework.mobile.StreamConsumer() {
                    @Override
                    public void consume(InputStream is) {
                        try {
                            if (streamConsumer != null) {
                                streamConsumer.consume(is);
                            } else {
                                InputStreamReader reader = new InputStreamReader(is, "utf-8");
                                readerConsumer.consume(reader);
                            }
                        } catch (Exception e) {
                            error[0] = e;
                        } finally {
                            try {
                                is.close();
                            } catch (Exception e) {
                                error[0] = e;
                            }
                        }
                    }
                });
                if (error[0] != null) {
                    throw error[0];
                }
            } else {
                int responseCode = httpConnection.getResponseCode();
                // Only 200 and 201 count as success. Any other code reads the response body and
                // throws an IOException such as "404 Not found".
                if (responseCode == 200 || responseCode == 201) {
                    is = httpConnection.openInputStream();
                    if (streamConsumer != null) {
                        streamConsumer.consume(is);
                    } else {
                        isr = new InputStreamReader(is, "utf-8");
                        readerConsumer.consume(isr);
                    }
                } else {
                    String resp = httpConnection.readResponse();
                    throw new IOException(responseCode + " " + resp);
                }
            }

        } catch (Exception e) {
            // Every failure is logged with its stack trace and then rethrown unchanged.
            e.printStackTrace();
            throw e;
        } finally {
            // Each resource is closed in its own try, so one failing close does not stop the rest.
            // Close errors are dropped.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ex) {
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (Exception ex) {
                }
            }
            if (httpConnection != null) {
                try {
                    httpConnection.close2();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * When serverAndScript is null, the body starts with operation, an encoded actingPartnerID if
     * booking has a non-blank one, and time in seconds. Language and version defaults are then put
     * into the caller's own parameters table, so the caller sees them afterwards.
     */
    public static RequestBody buildRequestBody(String method, Hashtable parameters,
            String serverAndScript, BookingResult booking, String contentType, String postData) {
        StringBuffer requestBody = new StringBuffer();

        String authorization = null;
        if (serverAndScript == null) {
            requestBody.append("operation=" + method);
            String actingPartnerID = booking.partnerId;
            if (actingPartnerID != null && actingPartnerID.trim().length() > 0) {
                requestBody.append("&actingPartnerID=");
                String encodedPartnerId = StringUtil.encodeText(actingPartnerID);
                requestBody.append(encodedPartnerId);
            }
            requestBody.append("&time=");
            requestBody.append(timestamp());

            // An existing language entry wins. booking's language is added only when it is exactly
            // two characters long, so "et" is added but "est" is not.
            if (!parameters.containsKey("language")) {
                String language = booking.language;
                if (language != null && language.length() == 2) {
                    parameters.put("language", language);
                }
            }

            String version = booking.version;
            if ((version != null) && (version.length() > 0)) {
                if (!parameters.containsKey("version")) {
                    parameters.put("version", version);
                }
            }
        }
        // For a JSON content type, the json entry is appended whole and without encoding, and no
        // other parameter is sent as a form field.
        if (contentType != null && "application/json".equals(contentType)) {
            Object json = parameters.get("json");
            requestBody.append(json);
            authorization = (String) parameters.get("Authorization");
        } else if (parameters != null) {
            // Hashtable enumeration order is not defined, so fields may come in any order. Keys
            // are appended without encoding, while values go through StringUtil.encodeText.
            Enumeration keys = parameters.keys();

            while (keys.hasMoreElements()) {
                Object key = keys.nextElement();
                // The separator depends on the buffer, not the loop index, so it also follows the
                // operation prefix when one was written.
                if (requestBody.length() > 0) {
                    requestBody.append("&");
                }
                requestBody.append(key);
                requestBody.append("=");
                Object value = parameters.get(key);
                // A String[] value repeats the key for each element: tag={"a","b"} yields
                // tag=a&tag=b, and an empty array leaves just "tag=".
                if (value instanceof String[]) {
                    String[] values = (String[]) value;
                    for (int i = 0; i < values.length; i++) {
                        if (i > 0) {
                            requestBody.append("&");
                            requestBody.append(key);
                            requestBody.append("=");
                        }
                        requestBody.append(StringUtil.encodeText(values[i]));
                    }
                } else {
                    requestBody.append(StringUtil.encodeText(parameters.get(key).toString()));
                }
            }
        }
        // postData is appended verbatim with no separator, so any leading & must be part of it.
        if (postData != null) {
            requestBody.append(postData);
        }
        return new RequestBody(requestBody.toString(), authorization);
    }

    /**
     * Sends a form-style GET and passes the response stream to com.codename1.l.t.b, returning its
     * result. The blocking path accepts only status 200 and otherwise throws with the response
     * body as the message.
     */
    public static com.codename1.l.t fetchImage(String url, String userAgent) throws Exception {
        com.codename1.l.t image;
        InputStream is = null;
        StreamConnection httpConnection = null;
        try {
            httpConnection = (StreamConnection) ConnectionManager.openConnection(url);
            setFormGetHeaders(httpConnection, userAgent);
            if (isAsyncSupported()) {
                final com.codename1.l.t[] result = new com.codename1.l.t[1];

                final Exception[] error = new Exception[1];
                ((StreamLoader) httpConnection).load(new ee.brivono.framework.mobile.StreamConsumer() {
                    @Override
                    public void consume(InputStream is) {
                        try {
                            result[0] = com.codename1.l.t.b(is);
                        } catch (Exception e) {
                            error[0] = e;
                        } finally {
                            try {
                                is.close();
                            } catch (Exception e) {
                                error[0] = e;
                            }
                        }
                    }
                });
                // A callback that neither failed nor produced a value is reported as an
                // IOException.
                if (error[0] != null) {
                    throw error[0];
                } else if (result[0] == null) {
                    throw new IOException("result image = null");
                }
                image = result[0];
                closeQuietly(null, httpConnection);
            } else {
                int responseCode = httpConnection.getResponseCode();
                if (responseCode != 200) {
                    throw new IOException(httpConnection.readResponse());
                }
                is = httpConnection.openInputStream();
                image = com.codename1.l.t.b(is);
                closeQuietly(is, httpConnection);
            }
        } catch (Throwable e) {
            // Any Throwable closes the stream and connection before it is rethrown. The rethrow
            // compiles because the try body only throws Exception or unchecked types.
            closeQuietly(is, httpConnection);
            throw e;
        }
        return image;
    }

    /**
     * Reads the response as UTF-8 text, capped at 200000 characters.
     */
    public static String fetchString(String url, String userAgent) throws Exception {
        InputStream is = null;
        String result;
        StreamConnection httpConnection = null;
        try {
            httpConnection = (StreamConnection) ConnectionManager.openConnection(url);

            final String result1[] = new String[1];
            final Exception error[] = new Exception[1];
            ee.brivono.framework.mobile.StreamConsumer reader = new ee.brivono.framework.mobile.StreamConsumer() {
                @Override
                public void consume(InputStream inputStream) {
                    try {
                        // Read the stream's characters, up to the buffer size
                        InputStreamReader reader = new InputStreamReader(inputStream, "utf-8");
                        try {
                            // The loop fills the fixed buffer until the stream ends or the buffer
                            // is full, so a 250000-character page returns only its first 200000
                            // characters.
                            char[] buffer = new char[200000];
                            int offset = 0;
                            while (true) {
                                // The requested length stays positive because the loop breaks as
                                // soon as offset reaches the buffer size.
                                int read = reader.read(buffer, offset, buffer.length - offset);
                                boolean hasRead = read >= 0;
                                if (hasRead) {
                                    offset += read;
                                }
                                if (!hasRead || offset >= buffer.length) {
                                    break;
                                }
                            }

                            result1[0] = new String(buffer, 0, offset);
                        } finally {
                            reader.close();
                        }
                    } catch (Exception e) {
                        error[0] = e;
                    }
                }
            };
            setHtmlGetHeaders(httpConnection, userAgent);
            if (isAsyncSupported()) {
                ((StreamLoader) httpConnection).load(reader);
            } else {
                int responseCode = httpConnection.getResponseCode();
                if (responseCode != 200) {
                    throw new IOException(httpConnection.readResponse());
                }
                is = httpConnection.openInputStream();
                // On the blocking path the consumer is called directly, so its errors also land in
                // the error array and are rethrown below.
                reader.consume(is);
            }
            if (error[0] != null) {
                throw error[0];
            } else if (result1[0] == null) {
                throw new IOException("result is null");
            }
            result = result1[0];
        } finally {
            closeQuietly(is, httpConnection);
        }
        return result;
    }

    /**
     * Current Unix time in whole seconds, so 1234567890123 ms becomes "1234567890".
     */
    public static String timestamp() {
        long time = (new Date()).getTime();
        time /= 1000;
        return Long.toString(time);
    }

    /**
     * Both GET header helpers send the method first and then the same headers. They differ only in
     * Content-Type.
     */
    public static void setFormGetHeaders(StreamConnection httpConnection, String userAgent)
            throws IOException {
        httpConnection.send("GET");
        httpConnection.sendWithBody("Content-Length", String.valueOf(0));
        httpConnection.sendWithBody("Content-Type", "application/x-www-form-urlencoded");
        httpConnection.sendWithBody("User-Agent", userAgent);
    }

    public static void setHtmlGetHeaders(StreamConnection httpConnection, String userAgent)
            throws IOException {
        httpConnection.send("GET");
        httpConnection.sendWithBody("Content-Length", String.valueOf(0));
        httpConnection.sendWithBody("Content-Type", "text/html");
        httpConnection.sendWithBody("User-Agent", userAgent);
    }

    /**
     * Null arguments are skipped and close failures are dropped, so this can be called on partly
     * opened resources.
     */
    public static void closeQuietly(InputStream is, StreamConnection httpConnection) {
        if (is != null) {
            try {
                is.close();
            } catch (Exception ex) {
            }
        }
        if (httpConnection != null) {
            try {
                httpConnection.close2();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns false, so each caller reads the response through getResponseCode and
     * openInputStream.
     */
    public static boolean isAsyncSupported() {
        return false;
    }

    /**
     * Replaces every "/scID=" in pendingServiceURL with "/?scID=", so "a/scID=5" becomes
     * "a/?scID=5". A URL that already has "/?scID=" has no match, so repeating the call changes
     * nothing.
     */
    public static void fixScidUrl(ResponseParser parser) {
        if (parser.pendingServiceURL != null) {
            // Insert the missing '?' before the scID parameter
            parser.pendingServiceURL =
                    StringUtil.replaceAll(parser.pendingServiceURL, "/scID=", "/?scID=");
        }
    }
}
