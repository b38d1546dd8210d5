/*
 * Abstract request base that keeps the ResponseParser given at construction in a private field.
 */
package ee.brivono.framework.mobile.cache;

import ee.brivono.framework.mobile.model.ResponseParser;

public abstract class BaseRequest {
	private ResponseParser header;

	public BaseRequest(ResponseParser header) {
		this.header = header;
	}
}
