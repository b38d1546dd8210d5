package ee.brivono.framework.mobile.menu;

/**
 * Dimensions for Menu
 */
public abstract class MenuDimensions extends RecordData {

    public MenuDimensions(RecordData record){
        super(record);
    }

    /**
     * Resolves the height of the menu item, falling back to the default height
     * when there is no entry.
     */
    public int resolveHeight() {
        MenuEntry entry = getEntry();
        if (entry != null) {
            return entry.getHeight();
        } else {
            return getDefaultHeight();
        }
    }

    /**
     * May return null, in which case resolveHeight falls back to getDefaultHeight.
     */
    public abstract MenuEntry getEntry();

    public abstract int getDefaultHeight();

}
