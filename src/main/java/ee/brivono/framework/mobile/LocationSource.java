/*
 * Accepts fixes, each marked as alternative or not, and reports whether it is active.
 */
package ee.brivono.framework.mobile;

public interface LocationSource {
	void onLocation(GpsLocation location, boolean isAlternative);
	boolean isActive();
}
