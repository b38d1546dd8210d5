/*
 * Tags a GpsLocation with whether it was alternately queried.
 */
package ee.brivono.framework.mobile;

public class GpsLocationWrapper {
	private GpsLocation location;
	private boolean alternatelyQueried;

	private GpsLocationWrapper(GpsLocation location, boolean alternate) {
		this.location = location;
		this.alternatelyQueried = alternate;
	}

	/**
	 * Returns null for a null location rather than a wrapper around null, so callers must check
	 * the result.
	 */
	public static GpsLocationWrapper wrap(GpsLocation location, boolean alternate) {
		if (location == null) {
			return null;
		} else {
			return new GpsLocationWrapper(location, alternate);
		}
	}

	public GpsLocation getLocation() {
		return this.location;
	}

	public boolean isAlternatelyQueried() {
		return this.alternatelyQueried;
	}

	public String toString() {
		return "GpsLocationWrapper " + this.location + ", isAlternatelyQueriedLocation = " + this.alternatelyQueried;
	}
}
