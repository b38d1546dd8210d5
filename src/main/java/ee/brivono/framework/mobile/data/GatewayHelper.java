/*
 * Static shortcuts over a Gateway: one runs a request with no parser, and the other streams the
 * response to a consumer.
 */
package ee.brivono.framework.mobile.data;

import ee.brivono.framework.mobile.model.HttpClient;
import ee.brivono.framework.mobile.model.ResponseParser;
import ee.brivono.framework.mobile.model.StreamConsumer;

import java.util.Hashtable;

public class GatewayHelper {
    
     public static ResponseParser execute(Gateway serverGateway, String url, Hashtable params) throws Exception {
        return serverGateway.execute(url, params, null);
    }

    /**
     * Bypasses the gateway's own execute and calls HttpClient directly, reusing only the gateway's
     * connection.
     */
    public static void executeWithCallback(Gateway serverGateway, String url, Hashtable params, StreamConsumer consumer) throws Exception {
        HttpClient.sendRequestInternal(url, params, null, null, serverGateway.getConnection(), null, consumer, null, null);
    }
}
