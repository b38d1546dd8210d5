package ee.brivono.framework.mobile.menu;

/**
 * Marker interface with no methods; implementing it only tags the type.
 */
public interface Tagged {
}
