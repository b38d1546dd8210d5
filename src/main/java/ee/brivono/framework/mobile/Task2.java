/*
 * Interface for a single perform action with no arguments and no result.
 */
package ee.brivono.framework.mobile;

public interface Task2 {
	public void perform();
}
