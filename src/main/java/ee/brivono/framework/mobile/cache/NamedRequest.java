/*
 * Extends BaseRequest with a name, handing the ResponseParser to the base constructor before
 * storing the name.
 */
package ee.brivono.framework.mobile.cache;

import ee.brivono.framework.mobile.model.ResponseParser;

public abstract class NamedRequest extends BaseRequest {
	private String name;

	public NamedRequest(String name, ResponseParser header) {
		super(header);
		this.name = name;
	}
}
