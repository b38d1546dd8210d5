package ee.brivono.framework.mobile.net;

/**
 * The controller's session client field. The program reads no member of it.
 */
public class SessionClient {
}
