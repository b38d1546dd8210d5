/*
 * Supplies a ParkingSessionView user, a store object and an int version.
 */
package ee.brivono.framework.mobile.net;

public interface Context2 {

    ParkingSessionView getUser();

    com.codename1.l.t getStore();

    int getVersion2();
}
