/*
 * Adapts a java.util.HashMap to the MapStore interface, forwarding each operation to the map and
 * exposing its keys as an Enumeration.
 */
package ee.brivono.framework.mobile.android.collections;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import ee.brivono.framework.mobile.collections.MapStore;

public class HashMapStore implements MapStore {

    private HashMap data;

    public HashMapStore() {
        data = new HashMap();
    }

    /**
     * Uses the given map itself rather than a copy, so changes made through either reference are
     * seen by both.
     */
    public HashMapStore(HashMap freshData) {
        data = freshData;
    }

    @Override
    public Enumeration keys() {
        // The Enumeration walks the live key set, so changing the map while enumerating makes the
        // HashMap iterator throw ConcurrentModificationException.
        final Iterator iterator = data.keySet().iterator();
        return new Enumeration() {
            @Override
            public boolean hasMoreElements() {
                return iterator.hasNext();
            }

            @Override
            public Object nextElement() {
                return iterator.next();
            }
        };
    }

    @Override
    public Object get(Object name) {
        return data.get(name);
    }

    @Override
    public int size() {
        return data.size();
    }

    @Override
    public void put(Object key, Object val) {
        data.put(key, val);
    }

    @Override
    public Object remove(Object key) {
        return data.remove(key);
    }
}
