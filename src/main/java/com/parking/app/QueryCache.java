/*
 * Process-wide singleton that tries to answer "account_check", "time_check" and "parking_list"
 * queries from a cached response through the "now-ui:parseCachedQuery" connection. Under lock, the
 * cache table records operations already attempted, so only the first call per operation tries the
 * cached path and later calls return false. buildQueryUrl builds the query string that is sent,
 * with the listener, in a NamedRequest.
 */
package com.parking.app;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.cache.NamedRequest;
import ee.brivono.framework.mobile.model.BookingResult;
import ee.brivono.framework.mobile.model.ResponseParser;

import java.util.Hashtable;

public class QueryCache {

    /**
     * Used as a set: each attempted operation name is stored as both key and value.
     */
    private Hashtable cache = new Hashtable();
    private final Object lock = new Object();

    private static QueryCache instance;

    private QueryCache() {
    }

    /**
     * Synchronized lazy creation, so concurrent first calls share one instance.
     */
    public static synchronized QueryCache getInstance() {
        if (instance == null) {
            instance = new QueryCache();
        }
        return instance;
    }

    /**
     * Returns true only when the connection reports the request handled and the wait ends. Returns
     * false for null operation or params, other operation names, repeat attempts, and unhandled
     * lookups. Exceptions from the lookup are logged and also give false.
     */
    public boolean checkQueryCached(final String operation, final Hashtable params, final BookingResult bookingResult, final ResponseParser listener) throws Exception {
        if (operation != null && params != null) {
            if ("account_check".equals(operation) || "time_check".equals(operation) || "parking_list".equals(operation)) {
                boolean inProgress;
                // The check and the put happen under one lock, so of two concurrent first calls
                // only one proceeds.
                synchronized (lock) {
                    inProgress = cache.containsKey(operation);
                    if (!inProgress) {
                        cache.put(operation, operation);
                    }
                }

                if (!inProgress) {
                    final String url = buildQueryUrl(operation, params, bookingResult);
                    final Boolean[] result = new Boolean[] { null };
                    Exception[] exc = new Exception[] { null };
                    boolean cachedResult = false;
                    try {
                        Boolean handled = (Boolean) ConnectionManager.openConnection("now-ui:parseCachedQuery").run2(new NamedRequest(url, listener) {
                        });
                        // Blocks the calling thread on result's monitor until result[0] is
                        // non-null.
                        if (handled != null && handled) {
                            // wait until the cached response has been delivered
                            synchronized (result) {
                                while (result[0] == null) {
                                    result.wait();
                                }
                            }
                            cachedResult = true;
                        }
                    } catch (Exception e) {
                        ParkingController.logError("query " + operation, e);
                    }

                    if (cachedResult) {
                        if (exc[0] != null) {
                            throw exc[0];
                        }

                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * For "account_check" the result is
     * "operation=account_check&phoneNo=…&authToken=…&language=…&services=…&data=…". Missing params
     * appear as the text "null" through string concatenation. Unsupported operations return null.
     */
    public static String buildQueryUrl(String operation, Hashtable params, BookingResult bookingResult) {
        if ("account_check".equals(operation)) {
            String url = buildOperationQuery(operation, params, bookingResult);
            url += "&services=" + params.get("services") + "&data=" + params.get("data");
            return url;
        } else if ("time_check".equals(operation)) {
            String url = buildOperationQuery(operation, params, bookingResult);
            return url;

        } else if ("parking_list".equals(operation)) {
            String url = buildOperationQuery(operation, params, bookingResult);
            return url;
        } else {
            return null;
        }
    }

    private static String buildOperationQuery(String operation, Hashtable params, BookingResult bookingResult) {
        return "operation=" + operation + "&phoneNo=" + params.get("phoneNo") + "&authToken=" + params.get("authToken") + "&language=" + bookingResult.language;
    }

}
