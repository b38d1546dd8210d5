/*
 * Single-method interface for anything that reports an integer count.
 */
package ee.brivono.framework.mobile.android;

public interface CountSource {
	public int getCount();
}
