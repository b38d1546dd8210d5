package ee.brivono.framework.mobile.ui;

/**
 * The stations a controller loads for the map (ParkingController.loadStations, which yields none).
 */
public interface StationList {
}
