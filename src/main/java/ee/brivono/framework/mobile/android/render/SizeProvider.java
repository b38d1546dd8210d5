/*
 * Reports a width and a height for whatever implements it.
 */
package ee.brivono.framework.mobile.android.render;

public interface SizeProvider {
    int getWidth();
    int getHeight();
}
