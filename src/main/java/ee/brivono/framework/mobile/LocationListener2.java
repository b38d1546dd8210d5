/*
 * Callbacks for a named provider's availability changes and for stopping.
 */
package ee.brivono.framework.mobile;

public interface LocationListener2 {
	void onUpdate(String provider, boolean available);
	void onStop();
}
