/*
 * Wraps a map with the key it was built for and its creation time; isFreshFor holds only for the
 * same key within 24 hours, using an absolute difference.
 */
package com.selvevia.car;

import java.util.Map;

public class CachedCarMap {

    private String key;
    private Map map;
    private long timestamp;
    
    public CachedCarMap(String key, Map map) {
        this.key = key;
        this.map = map;
        timestamp = System.currentTimeMillis();
    }

    public Map getMap() {
        return map;
    }
    
    public boolean isFreshFor(String key) {
        return this.key.equals(key) && Math.abs(System.currentTimeMillis() - timestamp) < 24*60*60*1000;
    }
}
