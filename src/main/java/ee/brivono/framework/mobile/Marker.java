/*
 * Empty marker interface; implementing it adds only the type, no methods.
 */
package ee.brivono.framework.mobile;

public interface Marker {   
}
