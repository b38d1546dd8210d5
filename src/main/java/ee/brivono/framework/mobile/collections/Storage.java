/*
 * Creates maps and lists and looks up a map by key.
 */
package ee.brivono.framework.mobile.collections;

public interface Storage {

    MapStore newMap();

    MapStore getMap(Object key);

    ObjectList newList();

    boolean containsKey(Object key);
}
