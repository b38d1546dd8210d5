/*
 * Checked exception type that adds no fields, message or constructors.
 */
package ee.brivono.framework.mobile;

public class LocationException extends Exception {}
