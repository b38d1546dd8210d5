/*
 * Declares a single no-argument, no-result hook that callers run through invoke().
 */
package ee.brivono.framework.mobile;

public interface Callback {
	public void invoke();
}
