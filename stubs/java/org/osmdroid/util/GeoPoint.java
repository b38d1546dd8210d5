// Stand-in for osmdroid's GeoPoint: the served class has getLatitude()/getLongitude(), but the code calls
// a() for the longitude and b() for the latitude.
package org.osmdroid.util;

public class GeoPoint {
    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double a() {
        return longitude;
    }

    public double b() {
        return latitude;
    }
}
