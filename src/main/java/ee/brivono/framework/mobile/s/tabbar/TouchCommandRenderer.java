/*
 * Menu renderer that stores the component and tag given to attach and draws each item through
 * CommandBar.drawItem, passing on its first thirteen arguments.
 */
package ee.brivono.framework.mobile.s.tabbar;

import ee.brivono.framework.mobile.menu.CommandBar;
import ee.brivono.framework.mobile.menu.GraphicsBridge;
import ee.brivono.framework.mobile.menu.MenuRenderer;

public class TouchCommandRenderer extends MenuRenderer {
    private Object th;
    private Object tag;

    private Object touchCommand;

    @Override
    public void attach(Object th, Object tag) {
        this.th = th;
        this.tag = tag;
    }

    @Override
    public void render(GraphicsBridge g, Object self, int x, int y, int width, int mat, String mr, int mc, Object item, Object cmdMap, int command, int matFocus, int matOrder, int forecolor, int presoid, boolean boolean3, boolean shadow, boolean boolean5, String notification) {
        // The TouchCommand label is created once, on the first render; render itself never draws
        // it.
        if (touchCommand == null) {
            touchCommand = g.createLabel("TouchCommand");
        }

        CommandBar.drawItem(g, self, x, y, width, mat, mr, mc, item, cmdMap, command, matFocus, matOrder);
    }
}
