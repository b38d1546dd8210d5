/*
 * Serializable Hashtable wrapper for String keys and String values. write emits the entry count
 * followed by key/value pairs, and read rebuilds a new table from that layout.
 */
package ee.brivono.framework.mobile.data;

import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.DataWriter;
import ee.brivono.framework.mobile.serial.Record;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class StringMap implements Record {

    /**
     * Null after the no-arg constructor until read runs, and copyTable and write need it set.
     */
    private Hashtable map;

    public StringMap() {

    }

    public StringMap(Hashtable map) {
        this.map = map;
    }

    /**
     * Copies the entries into a new Hashtable; keys and values are shared, so only the table
     * itself is independent.
     */
    public Hashtable copyTable() {
        Hashtable copy = new Hashtable();
        for (Enumeration keys = map.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            Object val = map.get(key);
            copy.put(key, val);
        }
        return copy;
    }
    
    @Override
    public void write(DataWriter out) throws IOException {
        out.writeInt(map.size());
        for (Enumeration keys = map.keys(); keys.hasMoreElements();) {
            // Entries must be Strings, because any other key or value type makes these casts throw
            // ClassCastException.
            String key = (String) keys.nextElement();
            String data = (String) map.get(key);
            out.writeString(key);
            out.writeString(data);
        }
    }

    @Override
    public void read(int version, DataReader in) throws IOException {
        int count = in.readInt();
        map = new Hashtable();
        for (int i = 0; i < count; ++i) {
            String key = in.readString();
            String data = in.readString();
            map.put(key, data);
        }
    }

    @Override
    public int getVersion() {
        return 1;
    }
}
