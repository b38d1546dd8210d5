package ee.brivono.framework.mobile.data;

/**
 * A request the controller holds a reference to (zone, account, parking, history). The program reads no member of it.
 */
public class DataRequest {
}
