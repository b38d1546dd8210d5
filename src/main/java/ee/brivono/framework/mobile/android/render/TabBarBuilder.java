package ee.brivono.framework.mobile.android.render;

import android.content.Context;

/**
 * Builds the tab buttons of a tab bar into a parent row.
 */
public interface TabBarBuilder {
    /**
     * In TabBar, w is the row width, split evenly across the tabs.
     */
    void buildTabs(Context context, ButtonRow parent, final SelectListener listener, int w);
}
