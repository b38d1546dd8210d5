package ee.brivono.framework.mobile.net;

/**
 * The controller's connection state field. The program reads no member of it.
 */
public class ConnectionState {
}
