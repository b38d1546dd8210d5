/*
 * Abstract base for named sessions that subclasses open and close.
 */
package ee.brivono.framework.mobile.common;

public abstract class SessionHolder {


	private String name;

	public abstract void open();
	
	public String getName() {
		return name;
	}

	public abstract void close();

}
