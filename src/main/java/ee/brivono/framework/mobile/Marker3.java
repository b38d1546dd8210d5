/*
 * Declares no methods; implementing it only gives a class this type.
 */
package ee.brivono.framework.mobile;

public interface Marker3 {
}
