/*
 * Parses JSON from an input stream through a ConnectionManager connection and casts the result to
 * Map; a non-Map result throws ClassCastException.
 */
package com.parking.app.payment.json;

import ee.brivono.framework.mobile.ConnectionManager;

import java.io.InputStream;
import java.util.Map;

/** Utility for JSON parsing */
public class JsonParser {
    public static Map parseStream(InputStream is) throws Exception {
        return (Map) ConnectionManager.openConnection("now-util:parseJSONFromInputStreamReturnNativeType").run2(is);
    }
}
