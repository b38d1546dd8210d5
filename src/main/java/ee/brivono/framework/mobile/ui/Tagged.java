/*
 * Marker interface with no methods, used as the type of RecordHolder's marker.
 */
package ee.brivono.framework.mobile.ui;

public interface Tagged {
}
