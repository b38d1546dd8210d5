/*
 * Contract for objects that expose a key string and a value string.
 */
package ee.brivono.framework.mobile;

public interface Labeled {
	public String getKey();
	public String getValue();
}
