/*
 * Callback with a name fixed at construction, plus abstract run and fail handlers.
 */
package ee.brivono.framework.mobile;

public abstract class NamedCallback {
	public abstract void run();

	public abstract void fail(Exception e);

	private String name;

	public NamedCallback(String callbackName) {
		this.name = callbackName;
	}

	public String getName() {
		return name;
	}
}
