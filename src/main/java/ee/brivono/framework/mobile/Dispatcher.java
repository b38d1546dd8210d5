/*
 * Pairs a ResponseHandler with a Token, both fixed at construction.
 */
package ee.brivono.framework.mobile;

public class Dispatcher {
	private ResponseHandler responseHandler;
	private Token token;

	public Dispatcher(ResponseHandler recv, Token token) {
		this.responseHandler = recv;
		this.token = token;
	}
}
