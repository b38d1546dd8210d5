package ee.brivono.framework.mobile.menu;

/**
 * Entry for a menu
 */
public abstract class MenuEntry extends MenuItemBase {

    /**
     * Passes info, width and height unchanged to MenuItemBase.
     */
    public MenuEntry(String info, int width, int height){
        super(info, width, height);
    }

    /**
     * Resolves the height of the menu item
     */
    public abstract int getHeight();

}
