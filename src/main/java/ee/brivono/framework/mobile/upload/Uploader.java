/*
 * Sends a named operation with key-value data to the connection's serverUrl and turns the reply
 * into CustomFieldsData. sendAsync fills the gateway's parameter table, encodes the pairs as a
 * JSON object and wraps them in a FileRequest passed to a ResponseHandler. The request reports to
 * a ResultCallback at most once. sendBlocking runs sendAsync and parks the calling thread until
 * that callback fires.
 */
package ee.brivono.framework.mobile.upload;

import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.collections.Storage;
import ee.brivono.framework.mobile.model.BookingResult;
import ee.brivono.framework.mobile.vehicle.CustomFieldsData;
import ee.brivono.framework.mobile.net.FileRequest;
import ee.brivono.framework.mobile.cache.ResponseHandler;
import ee.brivono.framework.mobile.cache.ResponseChecker;
import ee.brivono.framework.mobile.data.Gateway;

import java.util.Hashtable;

public class Uploader {

    public static void sendAsync( final Operation operation, Gateway gwy, String token, Params params,
                                  ResponseHandler handler, final Storage storage, final ResultCallback callback) {

        // A one-element array lets the anonymous request flip this flag. The flag keeps the
        // callback to at most one call across onFile, onError and the handler's own exception.
        final boolean[] done = { false };
        BookingResult c = gwy.getConnection();
        Hashtable putParams = gwy.getParams();
        // Hashtable rejects null values, so a null token or operation name throws
        // NullPointerException here, before any callback.
        putParams.put( "operation", operation.getName());
        putParams.put( "version", c.version);
        putParams.put( "language", c.language);
        putParams.put( "data", token);
        putParams.put( "format", "json");

        String[] keys = params.getKeys();
        String[] values = params.getValues();

        String f = "{\"data\": {";

        // values is indexed by the positions in keys, so it must be at least as long as keys. For
        // example, keys a and b with values 1 and x"y give {"data": {"a": "1", "b": "x\"y"}}.
        for ( int i = 0; i < keys.length; ++i) {
            if ( i > 0) {
                f += ", ";
            }

            f += "\"" + escape( keys[ i]) + "\": \"" + escape( values[ i]) + "\"";
        }

        f += "}}";

        FileRequest request = new FileRequest( putParams, c.serverUrl, "file", f) {
            @Override
            public void onFile(MapStore store) {
                if (! done[ 0]) {
                    try {
                        ResponseChecker.checkResponse( storage, store);
                        // Set only after checkResponse passes. If callback.onResult itself throws,
                        // the catch calls onError, but the flag is already true, so the callback
                        // hears nothing more.
                        done[ 0] = true;

                        callback.onResult( CustomFieldsData.fromDataMap( store, storage));
                    }
                    catch ( Exception e) {
                        onError( e);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                if (! done[ 0]) {
                    done[ 0] = true;
                    callback.onError( e);
                }
            }
        };

        try {
            handler.handle( request);
        }
        catch ( Exception e) {
            if (! done[ 0]) {
                done[ 0] = true;
                callback.onError( e);
            }
        }
    }

    // Makes a value safe to embed in a JSON string literal
    private static String escape( String f) {

        // Null becomes an empty string, so a null key or value is sent as "".
        if ( f == null) {
            return "";
        }

        StringBuffer sb = new StringBuffer();
        for ( int i = 0; i < f.length(); ++i) {
            char ch = f.charAt( i);
            if ( ch == '"' || ch == '\\') {
                sb.append( '\\').append( ch);
            }
            else if ( ch < 0x20) {
                String h = Integer.toHexString( ch);
                sb.append( "\\u");
                for ( int j = h.length(); j < 4; ++j) {
                    sb.append( '0');
                }
                sb.append( h);
            }
            else {
                sb.append( ch);
            }
        }
        return sb.toString();
    }

    public static CustomFieldsData sendBlocking( Operation operation, Gateway gwy, String token, Params params,
                                                 ResponseHandler handler, Storage storage) throws Exception {

        final CustomFieldsData[] results = new CustomFieldsData[ 1];
        final Exception[] errors = new Exception[ 1];

        sendAsync( operation, gwy, token, params, handler, storage, new ResultCallback() {
            @Override
            public void onResult(CustomFieldsData result) {
                synchronized ( results) {
                    results[ 0] = result;
                    results.notify();
                }
            }

            @Override
            public void onError(Exception e) {
                synchronized ( results) {
                    errors[ 0] = e;
                    results.notify();
                }
            }
        });

        synchronized ( results) {
            // The loop covers a callback that fired before wait was reached and any spurious
            // wakeup; results doubles as the lock.
            while ( results[ 0] == null && errors[ 0] == null) {
                results.wait();
            }
        }

        // An error takes precedence over a result and is rethrown to the caller unchanged.
        if ( errors[ 0] != null) {
            throw errors[ 0];
        }

        return results[ 0];
    }
}
