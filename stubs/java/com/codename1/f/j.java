// Stand-in for the obfuscated Codename One UI layer: JSONParser, handing the parsing on to org.json.
package com.codename1.f;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class j {
    public j() {
    }

    /**
     * parseJSON: objects become Maps, arrays Lists, numbers Doubles, JSON null null; a top-level
     * array is returned under the key "root".
     */
    public Map a(InputStreamReader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = reader.read(buf)) > 0; ) {
            text.append(buf, 0, n);
        }
        try {
            Object value = convert(new JSONTokener(text.toString()).nextValue());
            if (value instanceof Map) {
                return (Map) value;
            }
            Map root = new HashMap();
            root.put("root", value);
            return root;
        } catch (JSONException e) {
            throw new IOException("bad JSON: " + e.getMessage(), e);
        }
    }

    private static Object convert(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            Map map = new HashMap();
            for (Iterator it = obj.keys(); it.hasNext(); ) {
                String key = (String) it.next();
                map.put(key, convert(obj.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List list = new ArrayList();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return value == JSONObject.NULL ? null : value;
    }
}
