/*
 * Server access contract: runs a request to an endpoint with params, either parsed or raw, and
 * exposes its connection and params.
 */
package ee.brivono.framework.mobile.data;

import ee.brivono.framework.mobile.model.BookingResult;
import ee.brivono.framework.mobile.model.ResponseParser;

import java.util.Hashtable;

public interface Gateway {
    ResponseParser execute(String endpoint, Hashtable params, ResponseParser consumer) throws Exception;
    BookingResult getConnection();
    Hashtable getParams();
    Result executeRaw(String endpoint, Hashtable params) throws Exception;
}
