/*
 * Captures a form's command menu from a PageState into plain fields so it can be written, read
 * back and repainted without the live components. The PageState constructor skips the command
 * whose id is "exitCommand", fills parallel per-command arrays, and copies widths and side values
 * from the two objects the theme returns for "TouchCommand". write and read move the same fields
 * in the same order. paintItem hands the stored values to the MenuRenderer, choosing the active or
 * normal set for the selected item.
 */
package ee.brivono.framework.mobile.menu;

import com.codename1.l.f.e;
import com.codename1.l.i_2;

import ee.brivono.framework.mobile.PageState;
import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.data.Binding;
import ee.brivono.framework.mobile.data.TokenHolder;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;

import java.io.IOException;
import java.util.Vector;

/**
 * Serializable description of a form's command menu and its styles
 */
public abstract class CommandMenu implements Record {

    /**
     * titles, ids and the three Binding arrays share one index per kept command; without a
     * container titles is empty and the other four stay null.
     */
    private String[] titles;
    private int height;
    private MenuRenderer renderer;
    /**
     * Taken from state.getCount() and subtracted from height when painting; it is not serialized,
     * so a read instance keeps 0.
     */
    private int offset;
    private String[] ids;
    private Binding[] normalIcons;
    private Binding[] activeIcons;
    private Binding[] pressedIcons;
    private int firstItemHeight;
    /**
     * Index of the command whose id equals state.getLabel(); it stays 0 when none matches, and the
     * last match wins if ids repeat.
     */
    private int selectedIndex;
    /**
     * Starts equal to selectedIndex and afterwards changes only through setCurrent or read.
     */
    private int current;
    private boolean enabled;
    private String title;
    /**
     * Stays -1 unless a kept command has the id "sessionsCommand".
     */
    private int sessionsIndex = -1;
    private int normalWidth;
    private int activeWidth;
    private int normalLeft;
    private int normalRight;
    private int activeLeft;
    private int activeRight;
    private TokenHolder token;

    public CommandMenu() {
    }

    public CommandMenu(PageState state) throws IOException {
        // Without a container the menu has no items, so hasItems returns false, and renderer stays
        // null until setRenderer is called; paintItem dereferences it.
        if (state.getContainer() == null) {
            titles = new String[0];
            height = 0;
        } else {
            renderer = state.getNavigator();
            com.codename1.l.f.g theme = com.codename1.l.f.g.a();
            e normal = theme.a("TouchCommand");
            e active = theme.b("TouchCommand");
            // The renderer receives the F() values of both "TouchCommand" objects before any item
            // data is read.
            renderer.attach(normal.F(), active.F());

            com.codename1.l.x menu = state.getContainer();
            this.height = menu.W();
            offset = state.getCount();
            Vector commands = new Vector();
            Vector components = new Vector();
            // Commands and their components are added together so the kept entries keep matching
            // indices; for [map, exitCommand, help] both lists hold map at 0 and help at 1.
            for (int i = 0; i < menu.bK(); i++) {
                i_2 cmd = menu.a(i);
                if (!"exitCommand".equals(cmd.b())) {
                    commands.addElement(cmd);
                    components.addElement(menu.b(i));
                }
            }
            int count = commands.size();
            titles = new String[count];
            ids = new String[titles.length];
            normalIcons = new Binding[count];
            activeIcons = new Binding[count];
            pressedIcons = new Binding[count];
            enabled = state.isEnabled();
            title = state.getText();

            for (int i = 0; i < titles.length; i++) {
                i_2 command = (i_2) commands.elementAt(i);
                com.codename1.l.d_2 component = (com.codename1.l.d_2) components.elementAt(i);
                titles[i] = component.bw();
                ids[i] = command.b();
                // For "mapCommand" the three files are menu-map.png, menu-map-active.png and
                // menu-map-pressed.png; active and pressed both bind command.d(). iconNameFor
                // throws for any kept id it does not list, which aborts the constructor.
                normalIcons[i] = new Binding(command.c(), iconNameFor(command) + ".png");
                activeIcons[i] = new Binding(command.d(), iconNameFor(command) + "-active.png");
                pressedIcons[i] = new Binding(command.d(), iconNameFor(command) + "-pressed.png");
                if ("sessionsCommand".equals(ids[i])) {
                    this.sessionsIndex = i;

                }
                if (state.getLabel() != null && state.getLabel().equals(ids[i])) {
                    selectedIndex = i;
                }
                if (i == 0) {
                    // firstItemHeight comes from the first kept component only.
                    firstItemHeight = component.bA();
                }
            }
            current = selectedIndex;

            normalWidth = normal.k();
            activeWidth = active.k();
            normalLeft = normal.b(false, 0);
            normalRight = normal.b(false, 2);
            activeLeft = active.b(false, 0);
            activeRight = active.b(false, 2);

            token = new TokenHolder(normal.l());
        }
    }

    /**
     * Needed after read, because the renderer is not serialized.
     */
    public void setRenderer(MenuRenderer renderer) {
        this.renderer = renderer;
    }

    public Binding[] getNormalIcons() {
        return normalIcons;
    }

    public Binding[] getActiveIcons() {
        return activeIcons;
    }

    public Binding[] getPressedIcons() {
        return pressedIcons;
    }

    public TokenHolder getModel() {
        return token;
    }

    private static String iconNameFor(i_2 cmd) {
        String name = cmd.b();
        if ("parkingCommand".equals(name)) {
            return "menu-parking";
        } else if ("mapCommand".equals(name)) {
            return "menu-map";
        } else if ("settingsCommand".equals(name)) {
            return "menu-settings";
        } else if ("helpCommand".equals(name)) {
            return "menu-help";
        } else if ("sessionsCommand".equals(name)) {
            return "menu-sessions";
        } else if ("balanceCommand".equals(name)) {
            return "menu-payments";
        } else if ("routePlannerCommand".equals(name)) {
            return "menu-routeplanner";
        }

        // Any id outside the seven listed ones ends here with a RuntimeException; the constructor
        // filters out "exitCommand" before it calls this method.
        throw new RuntimeException("Unsupported command: " + cmd);
    }

    protected abstract Object createIcon(boolean pressed, boolean selected, int index);

    public String getTitle() {
        return title;
    }

    public int getSessionsIndex() {
        return sessionsIndex;
    }

    public int getNormalWidth() {
        return normalWidth;
    }

    public int getActiveWidth() {
        return activeWidth;
    }

    public int getNormalLeft() {
        return normalLeft;
    }

    public int getNormalRight() {
        return normalRight;
    }

    public int getActiveLeft() {
        return activeLeft;
    }

    public int getActiveRight() {
        return activeRight;
    }

    public MenuRenderer getRenderer() {
        return renderer;
    }

    public String[] getTitles() {
        return titles;
    }

    public String[] getIds() {
        return ids;
    }

    public int getFirstItemHeight() {
        return firstItemHeight;
    }

    public int getCurrent() {
        return current;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getHeight() {
        return height;
    }

    public boolean hasItems() {
        // Needs both a non-empty title list and a positive height; a menu built without a
        // container fails both tests.
        return titles.length > 0 && height > 0;
    }

    @Override
    public void write(DataWriter out) throws IOException {
        out.writeInt(normalWidth);
        out.writeInt(activeWidth);
        out.writeInt(normalLeft);
        out.writeInt(normalRight);
        out.writeInt(activeLeft);
        out.writeInt(activeRight);
        out.writeInt(height);
        Serializer.writeStringArray(out, titles);
        Serializer.writeStringArray(out, ids);
        Serializer.writeObjectArray(out, normalIcons);
        Serializer.writeObjectArray(out, activeIcons);
        Serializer.writeObjectArray(out, pressedIcons);
        out.writeInt(firstItemHeight);
        out.writeInt(current);
        out.writeInt(selectedIndex);
        out.writeBoolean(enabled);
        Serializer.writeString(out, title);
        out.writeInt(sessionsIndex);
        Serializer.writeExternalizable(out, token);
    }

    @Override
    public void read(int version, DataReader input) throws IOException {
        this.normalWidth = input.readInt();
        this.activeWidth = input.readInt();
        this.normalLeft = input.readInt();
        this.normalRight = input.readInt();
        this.activeLeft = input.readInt();
        this.activeRight = input.readInt();
        this.height = input.readInt();
        titles = Serializer.readStringArray(input);
        ids = Serializer.readStringArray(input);
        normalIcons = readBindings(input);
        activeIcons = readBindings(input);
        pressedIcons = readBindings(input);
        firstItemHeight = input.readInt();
        current = input.readInt();
        selectedIndex = input.readInt();
        enabled = input.readBoolean();
        title = Serializer.readString(input);
        sessionsIndex = input.readInt();
        // The factory gives readExternalizable an empty TokenHolder to fill.
        token = (TokenHolder) Serializer.readExternalizable(input, new RecordFactory() {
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

    public void setCurrent(int current) {
        this.current = current;
    }


    /**
     * A null array read from the stream stays null; otherwise the Record[] from readObjectArray is
     * copied element by element into a Binding[], and any element that is not a Binding fails the
     * cast.
     */
    private static Binding[] readBindings(DataReader input) throws IOException {
        Record[] records = Serializer.readObjectArray(input, new RecordFactory() {
            @Override
            public Record create() {
                return new Binding();
            }
        });
        if(records == null) {
            return null;
        }
        Binding[] array = new Binding[records.length];
        for (int i = 0; i < array.length; i++) {
            array[i] = (Binding) records[i];
        }
        return array;
    }

    protected void paintItem(GraphicsBridge bridge, Object g, int w, int i, boolean selectedItem, boolean acceptsTwoColor, boolean hasValueLabels, boolean disabledItem, String disabledReason) {
        // Selection picks the active width, left and right values instead of the normal ones, and
        // the drawing height is getHeight() - offset, so height 80 with offset 10 paints with
        // height 70. selectedItem and acceptsTwoColor go to createIcon as its pressed and selected
        // arguments.
        getRenderer().render(bridge, g, 0, 0, w, getHeight() - offset, getTitles()[i], selectedItem ? getActiveWidth() : getNormalWidth(), TokenHolder.unwrap(getModel()), createIcon(selectedItem, acceptsTwoColor, i), selectedItem ? getActiveLeft() : getNormalLeft(), selectedItem ? getActiveRight() : getNormalRight(), getFirstItemHeight(), i, getTitles().length, selectedItem, hasValueLabels, disabledItem, disabledReason);
    }

}
