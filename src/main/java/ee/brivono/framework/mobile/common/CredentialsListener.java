/*
 * Callback contract for an open notice, delivered credentials, and a close notice.
 */
package ee.brivono.framework.mobile.common;

public interface CredentialsListener {
	
	void onOpen();

	void onCredentials(Credentials credentials);

	void onClose();

}
