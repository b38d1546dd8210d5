/*
 * Single callback that receives a name string.
 */
package ee.brivono.framework.mobile;

public interface NameListener {
	void onName(String name);
}
