/*
 * Holds the parts of one menu page; the constructor sets them once and getters read them back.
 * getEntry returns the status view, and the default height is taken from the header.
 */
package ee.brivono.framework.mobile;

import com.codename1.l.t;
import com.codename1.l.x;
import ee.brivono.framework.mobile.menu.MenuDimensions;
import ee.brivono.framework.mobile.menu.MenuEntry;
import ee.brivono.framework.mobile.menu.MenuItemSize;
import ee.brivono.framework.mobile.menu.MenuRenderer;
import ee.brivono.framework.mobile.menu.RecordData;

public class PageState extends MenuDimensions {

    private SerialPair2[] pages;
    private t toolbar;
    private t header;
    private t footer;
    private t menuButton;
    private t logoButton;
    private MenuRenderer navigator;
    private Task2 mapSettings;
    private MenuItemSize statusView;
    private x container;

    /**
     * Every reference is stored as given, with no null checks, so a null header makes
     * getDefaultHeight throw NullPointerException.
     */
    public PageState(RecordData menuRecord, SerialPair2[] pages, x container, MenuRenderer navigator,
                     t header, t toolbar, t footer, t menuButton, t logoButton,
                     Task2 mapSettings, MenuItemSize statusView) {
        // The menu record goes to the superclass first; every other argument is kept in this
        // class's own fields.
        super(menuRecord);
        this.pages = pages;
        this.navigator = navigator;
        this.container = container;
        this.toolbar =toolbar;
        this.header = header;
        this.footer = footer;
        this.menuButton = menuButton;
        this.logoButton = logoButton;
        this.mapSettings = mapSettings;
        this.statusView =statusView;
    }

    /**
     * The status view passed to the constructor serves as this page's menu entry.
     */
    @Override
    public MenuEntry getEntry() {
        return statusView;
    }

    public t getMenuButton() {
        return menuButton;
    }


    public MenuRenderer getNavigator() {
        return navigator;
    }

    public x getContainer() {
        return container;
    }

    public t getFooter() {
        return footer;
    }

    public Task2 getMapSettings() {
        return mapSettings;
    }

    /**
     * The value comes from calling k on the header stored by the constructor.
     */
    @Override
    public int getDefaultHeight() {
        return header.k();
    }
}
