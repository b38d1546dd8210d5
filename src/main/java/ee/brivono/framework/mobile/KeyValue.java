/*
 * Holds a key and a value string; only the value has a getter.
 */
package ee.brivono.framework.mobile;

public class KeyValue {
	private String key, value;

	public KeyValue(String key, String value) {
		super();
		this.key = key;
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
