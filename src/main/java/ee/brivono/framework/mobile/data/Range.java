/*
 * Holds a MenuRenderer together with a first and a last index, all fixed at construction and only
 * read back through getters.
 */
package ee.brivono.framework.mobile.data;

import ee.brivono.framework.mobile.menu.MenuRenderer;

public class Range {
    private MenuRenderer source;
    private int firstIndex;
    private int lastIndex;

    public Range(MenuRenderer source, int firstIndex, int lastIndex) {
        this.source = source;
        this.firstIndex = firstIndex;
        this.lastIndex = lastIndex;
    }

    public MenuRenderer getSource() {
        return source;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public int getFirstIndex() {
        return firstIndex;
    }
    
}
