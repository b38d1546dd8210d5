package com.b.permit.response;

import ee.brivono.framework.mobile.model.ResponseParser;

/**
 * Common parent of this package's response parsers; it adds nothing to ResponseParser.
 */
public class ResponseBase extends ResponseParser {
}
