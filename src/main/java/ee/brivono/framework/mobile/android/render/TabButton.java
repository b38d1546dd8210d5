package ee.brivono.framework.mobile.android.render;

import android.content.Context;
import android.graphics.Canvas;

/**
 * A TabButton knows how to paint a tab button on a canvas.
 */
public class TabButton extends BaseButton {
    
    /**
     * Each tab is associated with a tab bar.
     */
    private TabBar tabBar;
    /**
     * index is this tab's position and becomes the BaseButton selected index.
     */
    public TabButton(Context context, int index, int tabHeight, TabBar tabBar, String label) {
        super(context, tabHeight, index, label);
        this.tabBar = tabBar;
    }
    
    boolean isSelectedIndex(int index) {
        // Selected when the tab bar's selected index is this tab's.
        return index == tabBar.getSelectedIndex();
    }
    
    void drawPainted(Canvas canvas, int w, int h, boolean selected, boolean touched, int index, String label) {
        // w and h are ignored; the view's own width is passed on.
        tabBar.drawTabBar(canvas, getWidth(), index, selected, touched, label);
    }
}
