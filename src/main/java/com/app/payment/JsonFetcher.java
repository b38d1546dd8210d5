package com.app.payment;

import com.parking.app.ParkingController;
import ee.brivono.framework.mobile.cache.ResponseChecker;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.model.HttpClient;

import java.util.Hashtable;

/**
 * Common code for fetching json from server.
 */
public class JsonFetcher {
    /**
     * This method does HTTP call with given params in calling thread.
     * @param url server to call
     * @param context context
     * @param params params which needs url encoding
     * @return initialized json map
     * @throws Exception exception
     */
    public static MapStore fetchJson(String url, final ParkingController context,
        Hashtable params) throws Exception {
        // This writes into the caller's table, overwriting any existing "format" value.
        params.put("format", "json");

        MapStore result =
            HttpClient.sendJsonRequest(url, params, null,
                null, context.createParkingConfig(false));

        // The response is checked before it is returned; any exception propagates to the caller.
        ResponseChecker.checkResponse(context.getConnectionManager(), result);
        return result;
    }
}
