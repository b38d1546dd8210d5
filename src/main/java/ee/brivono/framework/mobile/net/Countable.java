/*
 * Single-method interface for objects that report an integer count.
 */
package ee.brivono.framework.mobile.net;

public interface Countable {

    int count();
}
