package ee.brivono.framework.mobile;

/**
 * Wraps a single string value fixed at construction.
 */
public class Token {
	private String value;

	public Token(String value) {
		this.value = value;
	}
}
