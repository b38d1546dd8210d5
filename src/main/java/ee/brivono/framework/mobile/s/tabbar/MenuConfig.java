/*
 * Serializable settings record for the tab bar menu, made of five scalar options plus a nested
 * TokenHolder model. write and read must handle the fields in the same order, because the reader
 * sees only a positional stream; changing one side without the other misreads every later field.
 */
package ee.brivono.framework.mobile.s.tabbar;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.data.TokenHolder;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;

import java.io.IOException;

public class MenuConfig implements Record {
    private int tabCount;
    private int spacing;
    private boolean titleVisible;
    /**
     * TabbarMenuRenderer uses this value as the fill color when no filler image is present.
     */
    private int iconWidth;
    private boolean badgeVisible;
    private TokenHolder menuModel;

    /**
     * No-arg constructor for deserialization; the fields keep their defaults until read fills
     * them.
     */
    public MenuConfig() {

    }

    public MenuConfig(int tabCount, int spacing, boolean titleVisible, int iconWidth, boolean badgeVisible, TokenHolder menuModel) {
        this.tabCount = tabCount;
        this.spacing = spacing;
        this.titleVisible = titleVisible;
        this.iconWidth = iconWidth;
        this.badgeVisible = badgeVisible;
        this.menuModel = menuModel;
    }

    public int getTabCount() {
        return tabCount;
    }

    public int getSpacing() {
        return spacing;
    }

    public boolean getTitleVisible() {
        return titleVisible;
    }

    public int getIconWidth() {
        return iconWidth;
    }

    public TokenHolder getMenuModel() {
        return menuModel;
    }

    public boolean getBadgeVisible() {
        return badgeVisible;
    }

    @Override
    public void write(DataWriter output) throws IOException {
        output.writeInt(tabCount);
        output.writeInt(spacing);
        output.writeBoolean(titleVisible);
        output.writeInt(iconWidth);
        output.writeBoolean(badgeVisible);
        // The nested model goes last, written by Serializer so that read can rebuild it with a
        // TokenHolder factory.
        Serializer.writeExternalizable(output, menuModel);
    }

    /**
     * The int argument is ignored; values are read in exactly the order write emits them.
     */
    @Override
    public void read(int i, DataReader input) throws IOException {
        tabCount = input.readInt();
        spacing = input.readInt();
        titleVisible = input.readBoolean();
        iconWidth = input.readInt();
        badgeVisible = input.readBoolean();
        menuModel = (TokenHolder)Serializer.readExternalizable(input, new RecordFactory() {
            @Override
            public Record create() {
                return new TokenHolder();
            }
        });
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
