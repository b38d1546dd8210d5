/*
 * Declares a single no-argument dispose method for implementing classes to provide.
 */
package ee.brivono.framework.mobile.android;

public interface Disposable {

    void dispose();
}
