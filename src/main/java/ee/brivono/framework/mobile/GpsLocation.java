/*
 * Holds one immutable position fix with its time and accuracy, and ranks fixes by accuracy.
 */
package ee.brivono.framework.mobile;

public class GpsLocation {
	
	private double latitude;
	private double longitude;
	private long time;
	private float accuracy;

	public GpsLocation(long time, float accuracy, double latitude, double longitude) {
		
		this.time = time;
		this.accuracy = accuracy;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public boolean isBetterThan(GpsLocation otherLocation) {
		// The smaller accuracy value wins and any fix beats null; equal values do not count as
		// better.
		return otherLocation == null || this.accuracy < otherLocation.getAccuracy();
	}

	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public long getTime() {
		return this.time;
	}

	public float getAccuracy() {
		return this.accuracy;
	}

	public String toString() {
		return "GpsLocation " + this.latitude + ", " + this.longitude + ", accuracy = " + this.accuracy;
	}
}
