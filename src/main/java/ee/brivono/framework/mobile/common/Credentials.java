/*
 * Holds a key and secret; toString returns only the key, leaving the secret out of string output.
 */
package ee.brivono.framework.mobile.common;

public class Credentials  {

	private String key;
	private String secret;


	public Credentials(String key, String secret) {
		this.key = key;

		this.secret = secret;
	}

	public String getKey() {
		return key;
	}

	public String getSecret() {
		return secret;
	}

	public String toString() {
		return key;
	}

}
