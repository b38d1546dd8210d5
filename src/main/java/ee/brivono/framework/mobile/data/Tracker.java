package ee.brivono.framework.mobile.data;

/**
 * The controller's tracker field. The program reads no member of it.
 */
public class Tracker {
}
