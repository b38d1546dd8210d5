package ee.brivono.framework.mobile.model;

import java.util.Vector;

public class ServiceException extends Exception {

	public ResponseParser response;
	/**
	 * The error code of the response, e.g. "service_denied".
	 */
	public String url;
	/**
	 * parser must be non-null. The message is its errorInfo and errorCode is copied at
	 * construction.
	 */
	public ServiceException(ResponseParser parser) {
		super(parser.errorInfo);
		this.response = parser;
		this.url = parser.errorCode;
	}

	/**
	 * Read from the parser on each call.
	 */
	public Vector getEntries() {
		return response.items;
	}

	/**
	 * The pending service URL that came with the error, or null.
	 */
	public String getDetail() {
		return response.pendingServiceURL;
	}

	/**
	 * Falls back to the default form only when the message is null or empty.
	 */
	@Override
	public String toString() {
		String msg = getMessage();
		if ((msg != null) && (msg.length() > 0)) {
			return msg;
		}
		return super.toString();
	}
}
