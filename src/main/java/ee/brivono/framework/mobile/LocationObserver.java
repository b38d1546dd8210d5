/*
 * Receives each new GpsLocation through a single callback method.
 */
package ee.brivono.framework.mobile;

public interface LocationObserver {
	void onLocationChanged(GpsLocation location);
}
