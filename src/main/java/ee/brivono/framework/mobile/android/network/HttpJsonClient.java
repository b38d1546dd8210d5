/*
 * Static HTTP helpers built on URLConnection. postJson sends a JSON body, or a GET when there is
 * none, and parses the reply as one JSON object. downloadFile copies a URL's bytes into an
 * app-private file, and printCensored prints a stack trace with a secret string masked. The
 * helpers share no state, and each call opens its own connection.
 */
package ee.brivono.framework.mobile.android.network;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HttpJsonClient {

    /**
     * Every occurrence of apiKey in the rendered trace, including inside exception messages and
     * URLs, is replaced before printing to standard output.
     */
    public static void printCensored(Exception exception, String apiKey) {
        StringWriter sw = new StringWriter();
        exception.printStackTrace(new PrintWriter(sw));

        String stackTrace = sw.toString();

        System.out.println(stackTrace.replace(apiKey, "-CENSORED-"));
    }

    /**
     * A null params selects GET; otherwise the object's JSON text is sent as a UTF-8 POST body.
     * Any failure, including a reply that is not a JSON object, is thrown to the caller.
     */
    public static JSONObject postJson(String u, JSONObject params) throws Exception {
        URL url = new URL(u);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setDoInput(true);
        if (params != null) {
            String content = params.toString();

            // The five-second connect timeout is set only on the POST path; GET keeps the default.
            urlConnection.setConnectTimeout(5 * 1000);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");

            OutputStream out = urlConnection.getOutputStream();
            try {
                out.write(content.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } else {
            urlConnection.setRequestMethod("GET");
        }
        InputStreamReader reader = null;
        try {
            // For an HTTP error status getInputStream throws an IOException, so error bodies are
            // never parsed.
            reader = new InputStreamReader(urlConnection.getInputStream());
            BufferedReader br = new BufferedReader(reader);

            StringBuilder json = new StringBuilder();

            String line;
            while ((line = br.readLine()) != null) {
                // readLine drops line breaks, and JSON treats them as whitespace, so the joined
                // text still parses.
                json.append(line);
            }
            return new JSONObject(json.toString());
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    public static void downloadFile(Context c, String urlStr, String filename) throws Exception {
        int fsize = 0;
        FileOutputStream fos = null;
        try {
            URL url = new URL(urlStr);
            // Mode 0 is MODE_PRIVATE, which creates or overwrites the file in the app's private
            // storage.
            fos = c.openFileOutput(filename, 0);
            InputStream input = null;
            try {
                input = url.openConnection().getInputStream();

                try {
                    BufferedInputStream bis = new BufferedInputStream(input);
                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = bis.read(buffer)) > 0) {
                        fos.write(buffer, 0, read);
                        fsize += read;
                    }
                } finally {
                    if (input != null) {
                        input.close();
                    }
                }
            } finally {
                fos.close();
            }
            // An empty download leaves no file behind
            if (fsize == 0) {
                c.deleteFile(filename);
            }
        } catch (IOException e) {
            // Only IOExceptions remove the partial file before being rethrown; other exceptions
            // propagate and leave it in place.
            System.out.println("queryImageFileEx: " + e);
            try {
                c.deleteFile(filename);
            } catch (Exception e2) {
                System.out.println("queryImageFileDelEx: " + e2);
            }
            throw e;
        }
    }
}
