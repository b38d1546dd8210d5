/*
 * True when both strings are null or x equals y; exactly one null gives false.
 */
package ee.brivono.framework.mobile.util;

public class Equality {
	public static boolean equalsNullSafe(String x, String y) {
		return ((x == null && y == null)
				|| (x != null && x.equals(y)));
	}
}
