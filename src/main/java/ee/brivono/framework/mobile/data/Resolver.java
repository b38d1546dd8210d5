/*
 * Turns a rich-content string into another string.
 */
package ee.brivono.framework.mobile.data;

public interface Resolver {
    String resolve(String richContent);
}
