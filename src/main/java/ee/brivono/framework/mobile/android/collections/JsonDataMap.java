/*
 * Reads values out of an org.json JSONObject through the MapStore interface; get is the only
 * supported operation, and the others throw UnsupportedOperationException.
 */
package ee.brivono.framework.mobile.android.collections;

import java.util.Enumeration;

import org.json.JSONObject;

import ee.brivono.framework.mobile.collections.MapStore;

public class JsonDataMap implements MapStore {

    private JSONObject data;

    public JsonDataMap(JSONObject json) {
        this.data = json;
    }

    @Override
    public Enumeration keys() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Object get(Object name) {
        // A missing key, a null key or a key that is not a String makes the cast or JSONObject.get
        // throw, and every such exception becomes a null result, so null does not tell a missing
        // key from a bad one.
        try {
            return data.get((String) name);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public void put(Object key, Object val) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Object remove(Object key) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int size() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
