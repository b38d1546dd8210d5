/*
 * Reports through one boolean whether something is currently available.
 */
package ee.brivono.framework.mobile.data;

public interface Availability {
    boolean isAvailable();
}
