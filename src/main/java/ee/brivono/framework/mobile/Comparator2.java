/*
 * Comparison of two objects that returns an int, for callers that order or match values.
 */
package ee.brivono.framework.mobile;

public interface Comparator2 {
	public int compare(Object okon, Object answer);
}
