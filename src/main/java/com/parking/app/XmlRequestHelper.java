/*
 * Sends an XML request through the framework HttpClient and parses the response with SAX, using
 * the caller's ResponseParser as the handler that receives the events.
 */
package com.parking.app;

import ee.brivono.framework.mobile.model.BookingResult;
import ee.brivono.framework.mobile.model.ResponseParser;
import ee.brivono.framework.mobile.model.SourceParser;

import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class XmlRequestHelper {

    /** Send an XML request via HttpClient and parse the response with the given handler. */
    public static void parseXmlResponse(String url, Hashtable headers, String method, String body,
            final ResponseParser responseParser, BookingResult bookingResult) throws Exception {
        // Parsing is supplied as a SourceParser callback, so HttpClient handles the transport and
        // passes the body in as an InputSource. bookingResult is passed through unchanged.
        ee.brivono.framework.mobile.model.HttpClient.sendXmlRequest(url, headers, method, body, responseParser, new SourceParser() {
            @Override
            public void parse(InputSource source) throws Exception {
                // A new factory is made for each response, so the feature settings below apply
                // only to this parse.
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Keep external entities out of parsed responses where the parser supports it
                try {
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ignored) {
                }
                // If either feature is not supported, the exception is ignored and parsing goes on
                // with the parser's default settings.
                SAXParser parser = factory.newSAXParser();
                parser.parse(source, responseParser);
            }
        }, bookingResult);
    }
}
