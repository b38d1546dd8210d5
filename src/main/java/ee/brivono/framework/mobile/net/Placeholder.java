/*
 * Empty class with no fields or methods of its own.
 */
package ee.brivono.framework.mobile.net;

public class Placeholder {
}
