package ee.brivono.framework.mobile.android.render;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import ee.brivono.framework.mobile.Serializer;
import ee.brivono.framework.mobile.android.AndroidHelper;
import ee.brivono.framework.mobile.android.pagedata.PageDataMessage;
import ee.brivono.framework.mobile.data.Binding;
import ee.brivono.framework.mobile.data.ItemRecord;
import ee.brivono.framework.mobile.data.TokenHolder;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.Record;
import ee.brivono.framework.mobile.serial.RecordFactory;
import ee.brivono.framework.mobile.menu.CommandMenu;
import ee.brivono.framework.mobile.menu.MenuRenderer;
import ee.brivono.framework.mobile.s.tabbar.BorderedRenderer;
import ee.brivono.framework.mobile.s.tabbar.MenuConfig;
import ee.brivono.framework.mobile.s.tabbar.ResourceLookup;
import ee.brivono.framework.mobile.s.tabbar.TabbarMenuRenderer;
import ee.brivono.framework.mobile.s.tabbar.TouchCommandRenderer;

import java.io.IOException;

/**
 * A tab bar menu that builds its tabs as Android buttons and keeps
 * bitmaps for the idle, active and pressed state of each tab.
 */
public class TabBar extends CommandMenu implements TabBarBuilder {

    private Activity activity;
    private FontStyle tabModel;
    private Bitmap[] idleBitmaps;
    private Bitmap[] activeBitmaps;
    private Bitmap[] pressedBitmaps;
    private ItemRecord settings;
    
    /**
     * Page data read for the kind 2 tab bar painter.
     */
    private PageDataMessage tabPainter;
    
    /**
     * Creates a tab bar for the given settings.
     */
    public TabBar(Activity activity, ItemRecord settings) {
        this.settings = settings;
        this.activity = activity;
    }
    
    /**
     * Gets the holder of the data model for the text.
     */
    @Override
    public TokenHolder getModel() {
        return tabModel;
    }

    /**
     * Load initialization, which we can only do when fully loaded.
     * @throws IOException
     */
    public void initialize() throws IOException {
        // Does nothing until loaded. Before that the bitmap arrays and tabModel stay null, so
        // getModel returns null and selectBitmap would fail.
        if (hasItems()) {
            // initialize the painter, activity should not be null
            setRenderer(createPainter(settings.getKind()));
            getRenderer().attach(null, null);
            // with the settings, we know the size, and we can preload the images.
            int size = settings.getSize();

            idleBitmaps = loadBitmaps(activity, getNormalIcons(), size);
            activeBitmaps = loadBitmaps(activity, getActiveIcons(), size);
            pressedBitmaps = loadBitmaps(activity, getPressedIcons(), size);
            tabModel = new FontStyle(activity, super.getModel(), settings);
        }
    }
    
    /**
     * Kind 1 is bordered, 2 is page-data driven, 3 is touch. Other kinds throw IOException.
     */
    private MenuRenderer createPainter(int kind) throws IOException {
        if (kind == 1) {
            return new BorderedRenderer();
        } else if (kind == 2) {
            final MenuConfig pageData = tabPainter.getPageData();
            return new TabbarMenuRenderer(new ResourceLookup() {
                /**
                 * Loads a bitmap in the configured size, or null on a read error.
                 */
                public Object load(String fontOrBitmap) {
                    try {
                        // A failed image is logged and returns null, so one bad image does not
                        // stop the renderer.
                        return AndroidHelper.loadSizedBitmap(activity, fontOrBitmap, settings.getSize());
                    } catch (IOException e) {
                        System.out.println("image read error: " + fontOrBitmap);
                        e.printStackTrace(System.out);
                        return null;
                    }
                }
            }, new FontStyle(activity, pageData.getMenuModel(), settings), pageData);
        } else if (kind == 3) {
            return new TouchCommandRenderer();
        } else {
            throw new IOException("unsupported tabbar painter: " + kind);
        }
    }

    /**
     * A null array gives null. A null entry or null label keeps a null slot, so indices still line
     * up with the tabs.
     */
    private static Bitmap[] loadBitmaps(Activity activity, Binding[] labels, int size) throws IOException {
        if (labels == null)
            return null;
        Bitmap[] bitmaps = new Bitmap[labels.length];
        for (int i = 0; i < bitmaps.length; i++) {
            Binding label = labels[i];
            if (label == null || label.getLabel() == null)
                bitmaps[i] = null;
            else
                bitmaps[i] = AndroidHelper.loadSizedBitmap(activity, label.getLabel(), size);
        }
        return bitmaps;
    }
    
    /**
     * the tab build actually does the building of the buttons in a parent.
     */
    public void buildTabs(Context context, final ButtonRow row, final SelectListener listener, int width) {
        String[] labels = getTitles();
        int height = getHeight();
        int defaultIndex = getSelectedIndex();
        for (int i=0; i<labels.length; i++) {
            final int index = i;
            TabButton button;
            // Only the current tab gets the highlight as its label; the others get null.
            button = new TabButton(context, i, height, this, i == getCurrent()? getTitle() : null);
            // Integer division, for example 320 / 3 = 106 per tab, leaving 2 pixels unused.
            button.setWidth(width / labels.length);
            row.addView(button);
            // The default tab gets no click listener unless isAlwaysClickable is true.
            if (i != defaultIndex || isEnabled()) {
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Selection is set before the row repaints and before the listener hears
                        // of it, so all tabs paint the new state.
                        setCurrent(index);
                        row.invalidate();
                        listener.onSelect(TabBar.this.getIds()[index]);
                    }
                });
            }
        }
    }
    
    /**
     * Delegate paint to the super's paint but fill in the image and the base canvas and the text for rendering.
     * @param width - width of canvas
     */
    public void drawTabBar(Canvas canvas, int width, int index, boolean active, boolean pressed, String label) {
        paintItem(AndroidPainter.getInstance(), canvas, width, index, active, pressed, false, false, label);
    }
    
    @Override
    protected Object createIcon(boolean active, boolean clicked, int index) {
        return selectBitmap(active, clicked, index);
    }

    public Bitmap selectBitmap(boolean active, boolean clicked, int index) {
        // With no pressed bitmap, a clicked tab falls back to the active bitmap.
        if (clicked) {
            Bitmap bitmap = pressedBitmaps == null ? null : pressedBitmaps[index];
            if (bitmap == null)
                bitmap = activeBitmaps[index];
            return bitmap;
        }
        return active ? activeBitmaps[index] : idleBitmaps[index];
    }

    @Override
    public void read(int version, DataReader reader) throws IOException {
        super.read(version, reader);
        // The extra record follows the base data only for kind 2, and must match what the writer
        // emits.
        if (settings.getKind() == 2) {
            tabPainter = (PageDataMessage) Serializer.readExternalizable(reader, new RecordFactory() {
                public Record create() {
                    return new PageDataMessage();
                }
            });
        }
    }
}
