/*
 * Exposes a java.util.List through the ObjectList interface, forwarding size, access, removal and
 * clearing to the list it holds.
 */
package ee.brivono.framework.mobile.android.collections;

import ee.brivono.framework.mobile.Comparator2;
import ee.brivono.framework.mobile.collections.ObjectList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ItemList implements ObjectList {

    private List items;

    public ItemList() {
        items = new ArrayList();
    }

    /**
     * Keeps the given list itself, so the caller and this object share one list.
     */
    public ItemList(List itemList) {
        items= itemList;
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Object get(int index) {
        return items.get(index);
    }

    @Override
    public void removeAt(int index) {
        items.remove(index);
    }

    @Override
    public void add(Object item) {
        items.add(item);
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Sorts the list once, right away, by adapting the Comparator2 to a Comparator; the comparator
     * is not kept, so items added later are not placed in order. Collections.sort is stable, so
     * equal items keep their relative order.
     */
    @Override
    public void setCallback(final Comparator2 c) {
        Collections.sort(items, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return c.compare(o1, o2);
            }
        });
    }

    /**
     * Returns the backing list itself, so changes made through it change this ItemList.
     */
    @Override
    public Object peek() {
        return this.items;
    }

    @Override
    public void clear() {
        items.clear();
    }
}
