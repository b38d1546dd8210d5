/*
 * Sends multipart/form-data POST requests made of text fields from a Hashtable followed by one
 * file part, whose bytes come from a StreamWriter callback. upload and uploadData send a string as
 * a JSON file part and uploadImage streams a Bitmap as JPEG. All of them go through postMultipart,
 * which writes the body by hand and parses the response stream with NativeCallHandler.parseStream.
 */
package ee.brivono.framework.mobile.android.network;

import android.graphics.Bitmap;

import ee.brivono.framework.mobile.android.NativeCallHandler;
import ee.brivono.framework.mobile.android.collections.JsonDataMap;
import ee.brivono.framework.mobile.net.FileRequest;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MultipartUploader {

    /**
     * The request's token becomes the file part's field name and its getFileName value is sent as
     * the JSON content. The parsed reply goes to onFile, and any exception goes to onError instead
     * of being thrown.
     */
    public static void upload(FileRequest f) {
        try {
            JSONObject resp = uploadData(f.getEndpoint(), f.getParams(), f.getToken(), f.getFileName());
            f.onFile(new JsonDataMap(resp));
        } catch (Exception e) {
            f.onError(e);
        }
    }

    public static JSONObject uploadImage(String url, Hashtable params, String fileKey, String filename, final Bitmap bitmap) throws Exception {
        return postMultipart(url, params, fileKey, filename, "image/jpeg", new StreamWriter() {
            @Override
            public void write(DataOutputStream out) throws Exception {
                // The bitmap is compressed at quality 90 straight into the request body, with no
                // intermediate buffer.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        });
    }

    /**
     * The file part is always named data.json, and a null parsed response is turned into an
     * exception.
     */
    public static JSONObject uploadData(String url, Hashtable params, String fileKey, final String data) throws Exception {
        JSONObject result = postMultipart(url, params, fileKey, "data.json", "application/json", new StreamWriter() {
            @Override
            public void write(DataOutputStream out) throws Exception {
                out.write(data.getBytes("UTF-8"));
            }
        });

        if (result == null) {
            throw new Exception("bad response: null");
        }

        return result;
    }

    public static JSONObject postMultipart(String urlStr, Hashtable params, String fileKey, String filename, String contentType, StreamWriter streamWriter) throws Exception {
        HttpURLConnection httpUrlConnection = null;
        DataOutputStream request = null;

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // The same boundary appears in the Content-Type header, after "--" before each part, and
        // with "--" on both sides after the last part.
        String boundary = "*****";

        // ------------------ CLIENT REQUEST

        URL url = new URL(urlStr);
        httpUrlConnection = (HttpURLConnection) url.openConnection();
        httpUrlConnection.setDoInput(true);
        httpUrlConnection.setDoOutput(true);

        httpUrlConnection.setUseCaches(false);
        httpUrlConnection.setRequestMethod("POST");

        httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
        httpUrlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");

        httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
        httpUrlConnection.setRequestProperty("uploaded_file", filename);

        request = new DataOutputStream(httpUrlConnection.getOutputStream());

        // add parameters
        for (Map.Entry param : (Set<Map.Entry>) params.entrySet()) {
            // Keys and values must be Strings, or the casts throw. A pair a=1 is written as the
            // boundary line, a Content-Disposition line naming a, a text/plain line, an empty
            // line, then 1, each ended by CRLF.
            String key = (String) param.getKey();
            String value = (String) param.getValue();
            writeText(request, twoHyphens + boundary + lineEnd);
            writeText(request, "Content-Disposition: form-data; name=\"");
            writeText(request, key);
            writeText(request, "\"");
            writeText(request, lineEnd);
            writeText(request, "Content-Type: text/plain; charset=UTF-8");
            writeText(request, lineEnd);
            writeText(request, lineEnd);
            writeText(request, value);
            writeText(request, lineEnd);
        }

        // add file
        writeText(request, twoHyphens + boundary + lineEnd);
        writeText(request, "Content-Disposition: form-data; name=\"" + fileKey + "\";filename=\"" + filename + "\"" + lineEnd);

        writeText(request, "Content-Type: " + contentType);
        writeText(request, lineEnd);
        writeText(request, lineEnd);

        // The callback writes the raw file bytes between the part headers and the closing CRLF; an
        // exception here propagates with the request unfinished.
        streamWriter.write(request);

        writeText(request, lineEnd);

        // ------------------ END REQUEST

        writeText(request, twoHyphens + boundary + twoHyphens + lineEnd);

        request.flush();

        // Closing completes the body. The response code read next makes the connection send it and
        // wait for the status, and its value is discarded.
        request.close();

        // ------------------ LOAD RESPONSE
        httpUrlConnection.getResponseCode();
        return NativeCallHandler.parseStream(httpUrlConnection.getInputStream());
    }

    /**
     * Every header and text value is encoded as UTF-8.
     */
    private static void writeText(DataOutputStream request, String text) throws Exception {
        request.write(text.getBytes("UTF-8"));
    }

}
