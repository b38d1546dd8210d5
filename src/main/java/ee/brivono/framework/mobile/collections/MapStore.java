/*
 * Defines a key-value store: lookup, insertion, removal, size and key enumeration.
 */
package ee.brivono.framework.mobile.collections;

import java.util.Enumeration;

public interface MapStore {

    Object get(Object key);

    Enumeration keys();

    void put(Object key, Object value);

    int size();

    Object remove(Object key);

}
