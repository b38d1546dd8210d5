package ee.brivono.framework.mobile.model;

import java.util.Vector;

public class ResponseException extends Exception {

	public ResponseParser parser;
	public String errorCode;
	/**
	 * parser must be non-null. The message is its errorInfo and errorCode is copied at
	 * construction.
	 */
	public ResponseException(ResponseParser parser) {
		super(parser.errorInfo);
		this.parser = parser;
		this.errorCode = parser.errorCode;
	}

	/**
	 * Read from the parser on each call.
	 */
	public Vector getItems() {
		return parser.items;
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
