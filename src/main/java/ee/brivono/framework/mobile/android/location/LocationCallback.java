/*
 * Receives a single Location result, delivered through onLocation.
 */
package ee.brivono.framework.mobile.android.location;

import android.location.Location;

public interface LocationCallback {
    void onLocation(Location location);
}
