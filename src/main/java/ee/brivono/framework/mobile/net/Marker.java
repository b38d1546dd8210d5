/*
 * Empty interface; implementing it adds no methods to a class.
 */
package ee.brivono.framework.mobile.net;

public interface Marker {

}
