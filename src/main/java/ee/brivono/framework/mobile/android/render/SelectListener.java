/*
 * Callback that receives the id of a selected item, such as a tab.
 */
package ee.brivono.framework.mobile.android.render;

public interface SelectListener {
    public void onSelect(String id);
}
