/*
 * Loads an image or other resource object by file name for the tab bar renderers.
 */
package ee.brivono.framework.mobile.s.tabbar;

public interface ResourceLookup {
    public Object load(String fileName);
}
