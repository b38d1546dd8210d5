/*
 * Empty class with no fields or methods, so it carries no state.
 */
package ee.brivono.framework.mobile;

public class Marker2 {

}
