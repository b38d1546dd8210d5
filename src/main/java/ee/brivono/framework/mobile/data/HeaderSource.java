/*
 * Returns a header's string value looked up by its name.
 */
package ee.brivono.framework.mobile.data;

public interface HeaderSource {
String getHeader(String header);
}
