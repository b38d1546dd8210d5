/*
 * Defines an indexed object list with add, removal by index, peek, clear, and a settable
 * Comparator2 callback.
 */
package ee.brivono.framework.mobile.collections;

import ee.brivono.framework.mobile.Comparator2;

public interface ObjectList {
    int size();

    Object get(int index);
    
    void setCallback(Comparator2 callback);

    void add(Object value);

    void removeAt(int index);

    boolean isEmpty();

    Object peek();

    void clear();
}
