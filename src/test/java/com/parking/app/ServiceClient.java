package com.parking.app;

import com.b.permit.response.AuthResponse;
import com.b.permit.response.SmsResponse;

import ee.brivono.framework.mobile.android.HttpConnection;
import ee.brivono.framework.mobile.model.BookingResult;
import ee.brivono.framework.mobile.model.ResponseParser;
import ee.brivono.framework.mobile.model.ServiceException;

import java.util.Hashtable;

import stub.parking.ParkingServiceStub;

/**
 * Test helper: sends operations to the parking service stand-in the way ParkingController does
 * (getParams, createParkingConfig, sendRequestFull), through the app's XmlRequestHelper and
 * HttpClient, into the parser that ParkingController.createOperation picks for the operation.
 */
class ServiceClient {
    private final ParkingServiceStub stub;
    private final String phoneNo;
    String pin;
    String authToken;

    ServiceClient(ParkingServiceStub stub, String phoneNo) {
        this.stub = stub;
        this.phoneNo = phoneNo;
        // what MobileNOWUSMainActivity's start-up does for the http scheme
        HttpConnection.registerProtocols();
    }

    /** The registration flow: phone_auth, then login_details_reset with the new PIN. */
    ServiceClient register(String newPin) throws Exception {
        Hashtable params = new Hashtable();
        params.put("phoneNo", phoneNo);
        params.put("data", "reg");
        send("phone_auth", new SmsResponse(), params, null);
        call("login_details_reset", new AuthResponse(), "data", newPin);
        pin = newPin;
        return this;
    }

    /** getParams (phoneNo, then authToken or PIN) and the given key, value pairs. */
    Hashtable params(String... keyValues) {
        Hashtable params = new Hashtable();
        params.put("phoneNo", phoneNo);
        if (authToken != null) {
            params.put("authToken", authToken);
        } else {
            params.put("PIN", pin);
        }
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    <T extends ResponseParser> T call(String operation, T parser, String... keyValues) throws Exception {
        return send(operation, parser, params(keyValues), null);
    }

    /**
     * sendRequestFull: url replaces the service URL (the PSR URL); an error answer becomes a
     * ServiceException; a token in the answer replaces the PIN in later requests.
     */
    <T extends ResponseParser> T send(String operation, T parser, Hashtable params, String url) throws Exception {
        BookingResult connection = new BookingResult();
        connection.serverUrl = stub.getUrl();
        connection.language = "en";
        connection.version = "2.6";
        XmlRequestHelper.parseXmlResponse(operation, params, null, url, parser, connection);
        if (parser.isError()) {
            throw new ServiceException(parser);
        }
        if (parser.testRatingDialog() != null) {
            authToken = parser.testRatingDialog();
        }
        return parser;
    }

    /** The ServiceException that the call must end in. */
    ServiceException failure(String operation, ResponseParser parser, String... keyValues) throws Exception {
        try {
            call(operation, parser, keyValues);
        } catch (ServiceException e) {
            return e;
        }
        throw new AssertionError(operation + " succeeded");
    }
}
