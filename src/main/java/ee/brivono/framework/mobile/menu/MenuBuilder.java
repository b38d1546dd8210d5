/*
 * Gathers a menu page's inputs once and produces either a PageState through build or an ItemRecord
 * through createItemRecord. The constructor folds the numeric and server settings, together with
 * the range's last index, into one RecordData that both outputs share. Each LabeledTarget is
 * unwrapped to its target for PageState and to its label for ItemRecord. A null range or MenuState
 * becomes 0 or null rather than failing.
 */
package ee.brivono.framework.mobile.menu;

import ee.brivono.framework.mobile.PageState;
import ee.brivono.framework.mobile.SerialPair2;
import ee.brivono.framework.mobile.Task2;
import ee.brivono.framework.mobile.data.ItemRecord;
import ee.brivono.framework.mobile.data.LabeledTarget;
import ee.brivono.framework.mobile.data.Range;
import ee.brivono.framework.mobile.net.Bounds;

public class MenuBuilder {

    private RecordData recordData;
    private Range range;
    private com.codename1.l.x menu;
    private LabeledTarget header;
    private LabeledTarget toolbar;
    private LabeledTarget footer;
    private LabeledTarget menuButton;
    private LabeledTarget logoButton;
    private SerialPair2[] pages;
    private Task2 task;
    private MenuState state;

    public MenuBuilder(
            Range range, 
            com.codename1.l.x menu, 
            LabeledTarget header, 
            LabeledTarget toolbar, 
            LabeledTarget footer, 
            LabeledTarget menuButton, 
            LabeledTarget logoButton, 
            int menuSessionsIndex, 
            String serverUrl, 
            SerialPair2[] pages, 
            int swipeDirection, 
            String serverFolder, 
            boolean useCommands, 
            Task2 task, 
            MenuState state, 
            int menuItemWidth, 
            boolean includeLoginCommands, 
            Bounds mapBounds) {

        // A null range contributes 0 as the last index.
        recordData = new RecordData(
                menuSessionsIndex, 
                serverUrl, 
                swipeDirection, 
                serverFolder, 
                useCommands, 
                menuItemWidth, 
                includeLoginCommands, 
                mapBounds, (range != null) ? range.getLastIndex() : 0);
        
        this.range = range;
        this.menu = menu;
        this.header = header;
        this.toolbar = toolbar;
        this.footer = footer;
        this.menuButton = menuButton;
        this.logoButton = logoButton;
        this.pages = pages;
        this.task = task;
        this.state = state;
    }

    /**
     * Each call runs state.build() again, so every PageState gets a new MenuItemSize, while
     * recordData and pages are the same objects across calls.
     */
    public PageState build() {
        return new PageState(
                recordData, 
                pages, 
                menu, 
                (range != null) ? range.getSource() : null, 
                targetOf(header), 
                targetOf(toolbar), 
                targetOf(footer), 
                targetOf(menuButton), 
                targetOf(logoButton), 
                task, 
                (state != null) ? state.build() : null);
    }

    /**
     * image must not be null because O() and ConverterRegistry.accepts read from it; the range
     * supplies its first index here, not the last index stored in recordData.
     */
    public ItemRecord createItemRecord(com.codename1.l.n image) {
        // Each call creates an instance of an anonymous ItemRecord subclass and passes the
        // MenuState itself rather than its built form.
        return new ItemRecord(
                recordData, 
                (range != null) ? range.getFirstIndex() : 0, 
                LabeledTarget.unwrapLabel(header), 
                LabeledTarget.unwrapLabel(toolbar), 
                LabeledTarget.unwrapLabel(footer), 
                LabeledTarget.unwrapLabel(menuButton), 
                LabeledTarget.unwrapLabel(logoButton), 
                pages, 
                image.O(), 
                ConverterRegistry.accepts(image), state) {};
    }

    /**
     * Shorthand for LabeledTarget.unwrapTarget, used for the five targets in build.
     */
    private static com.codename1.l.t targetOf(LabeledTarget target) {
        return LabeledTarget.unwrapTarget(target);
    }
}
