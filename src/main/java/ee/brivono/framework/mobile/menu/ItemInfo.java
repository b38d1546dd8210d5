package ee.brivono.framework.mobile.menu;

import ee.brivono.framework.mobile.NameListener;
import ee.brivono.framework.mobile.PageState;

/**
 * Holds a menu component, its PageState, focusability, an optional MenuLayout, a NameListener and
 * a label. The short constructor leaves extra null.
 */
public class ItemInfo {

    private MenuItemInfo component;
    private PageState layout;
    private boolean focusable;
    private MenuLayout extra;
    private NameListener renderer;
    private String label;

    public ItemInfo(MenuItemInfo c, PageState constraints, boolean b, NameListener renderer, String text) {
        this(c, constraints, b, null, renderer, text);
    }

    public ItemInfo(MenuItemInfo component, PageState layout, boolean focusable,
                    MenuLayout extra, NameListener renderer, String label) {
        this.component = component;
        this.layout = layout;
        this.focusable = focusable;
        this.extra = extra;
        this.renderer = renderer;
        this.label = label;
    }

    public String getBodyText() {
        return label;
    }

    public NameListener getRenderer() {
        return renderer;
    }

    public MenuItemInfo getMenuItemInfo() {
        return component;
    }

    public MenuLayout getMenuLayout() {
        return extra;
    }

    public PageState getLayout() {
        return layout;
    }

    public boolean isFocusable() {
        return focusable;
    }

}
