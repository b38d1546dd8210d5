/*
 * Stores Records, lists of Records, strings, longs and ints in SharedPreferences and loads them
 * back. Values are written through PreferenceWriter under keys made of an item prefix, a type tag
 * and a running index, and createReader rebuilds the same keys, so reads must repeat the exact
 * sequence of types written. Maps list their item names under item0, item1 and so on, with the
 * count in itemCount. Vectors use each element's index as prefix and keep the count under size.
 * Every record begins with an int version that is passed to Record.read.
 */
package ee.brivono.framework.mobile.android.serialization;

import android.app.Activity;
import android.content.SharedPreferences;

import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.serial.DataReader;
import ee.brivono.framework.mobile.serial.Record;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class PreferenceSerializer {

	/**
	 * One counter is shared by all types, so reading an int then a string under prefix p uses the
	 * keys pint0 and pstr1. Missing keys give "", false, -1, -1 and 0.
	 */
	public static DataReader createReader(final SharedPreferences settings, final String prefix) {

		return new DataReader() {
			int valueIndex = 0;

			@Override
			public String readString() {
				String key = prefix + "str" + (this.valueIndex++);
				String v = settings.getString(key, "");
				return v;
			}

			@Override
			public boolean readBoolean() {
				String key = prefix + "bool" + (this.valueIndex++);
				boolean v = settings.getBoolean(key, false);
				return v;

			}

			@Override
			public int readInt() {
				String key = prefix + "int" + (this.valueIndex++);
				int v = settings.getInt(key, -1);
				return v;

			}

			@Override
			public long readLong() {
				String key = prefix + "long" + (this.valueIndex++);
				long v = settings.getLong(key, -1);
				return v;
			}

			@Override
			public double readDouble() {
				String key = prefix + "double" + (this.valueIndex++);
				// Doubles are kept as floats, so values come back with float precision.
				float v = settings.getFloat(key, 0);
				return v;
			}
		};
	}

	/**
	 * Item name prefixes mark the stored type: _aL_ a list of records, _Lo_ a
	 * long, _S_ a string, _i_ an int; any other name is a single record.
	 */
	public static Hashtable loadMap(SharedPreferences settings, Record objClass) throws Exception {
		Hashtable list = new Hashtable();
		int itemCount = settings.getInt("itemCount", 0);
		for (int q = 0; q < itemCount; q++) {

			String itemName = settings.getString("item" + q, "");
			if (itemName.length() > 0) {
				DataReader r = createReader(settings, itemName);
				// A list stores its element count first, then for each element a version int and
				// the element's fields, all under one prefix. With two elements, _aL_namesint0
				// holds 2 and _aL_namesint1 holds the first version.
				if (itemName.startsWith("_aL_")) {
					ArrayList arr = new ArrayList();
					int key = r.readInt();
					for (int i = 0; i < key; i++) {
						// objClass only supplies the class. Each entry is a fresh instance, which
						// needs an accessible no-argument constructor.
						Record item2 = (Record) objClass.getClass().newInstance();
						item2.read(r.readInt(), r);

						arr.add(item2);

					}
					list.put(itemName.substring("_aL_".length()), arr);
				} else if (itemName.startsWith("_Lo_")) {// Long
					long key = r.readLong();
					list.put(itemName.substring("_Lo_".length()), key);
				} else if (itemName.startsWith("_S_")) {// String
					String key = r.readString();
					list.put(itemName.substring("_S_".length()), key);
				} else if (itemName.startsWith("_i_")) {// Int
					int key = r.readInt();
					list.put(itemName.substring("_i_".length()), key);
				}

				else {
					Record item = (Record) objClass.getClass().newInstance();
					item.read(r.readInt(), r);
					list.put(itemName, item);
				}
			}
		}
		return list;
	}

	public static void saveMap(String settingsName, Hashtable map) throws Exception {
		// Relies on an Activity cached under appClassInstance to open the preferences file.
		Activity a = (Activity) StringUtil.cacheGet("appClassInstance");
		SharedPreferences settings = a.getSharedPreferences(settingsName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		PreferenceWriter w = new PreferenceWriter(editor);

		// clear drops everything previously stored in this file, so the map replaces the stored
		// contents on commit.
		editor.clear();
		Object[] keys = map.keySet().toArray();
		for (Object key : keys) {
			// Values of any type other than these five are skipped without error.
			if (map.get(key) instanceof Record) {
				Record item = (Record) map.get(key);

				w.addItem((String) key);
				w.writeInt(item.getVersion());
				item.write(w);
			} else if (map.get(key) instanceof ArrayList) {
				ArrayList<Record> list = (ArrayList<Record>) map.get(key);
				w.addItem("_aL_" + (String) key);
				w.writeInt(list.size());
				
				for (int i = 0; i < list.size(); i++) {
					Record item = (Record) list.get(i);
					w.writeInt(item.getVersion());
					item.write(w); 
				}
			} else if (map.get(key) instanceof String) {// string
				String str = (String) map.get(key);
				w.addItem("_S_" + key);
				w.writeString(str);
			} else if (map.get(key) instanceof Long) {
				w.addItem("_Lo_" + (String) key);
				w.writeLong((Long) map.get(key));
			} else if (map.get(key) instanceof Integer) {
				w.addItem("_i_" + (String) key);
				w.writeInt((Integer) map.get(key));
			}
		}
		// commit writes synchronously and is what applies the clear and all the puts.
		editor.commit();
	}

	public static void saveVector(String settingsName, Vector values) throws Exception {
		Activity a = (Activity) StringUtil.cacheGet("appClassInstance");
		SharedPreferences settings = a.getSharedPreferences(settingsName, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		PreferenceWriter w = new PreferenceWriter(editor);

		editor.clear();
		int size = values.size();
		for (int i = 0; i < size; i++) {
			Object o = values.elementAt(i);
			if (o instanceof Record) {
				Record item = (Record) o;
				// Each element's keys use its index as prefix, with the counter restarted at zero.
				w.setIndexPrefix(i);

				w.writeInt(item.getVersion());
				item.write(w);
			}
		}
		// size counts every element of the vector, including any that were not Records.
		editor.putInt("size", size);

		editor.commit();
	}

	public static Vector loadVector(SharedPreferences settings, Record objClass) throws Exception {
		int size = settings.getInt("size", 0);
		Vector list = new Vector();
		for (int q = 0; q < size; q++) {

			DataReader r = createReader(settings, "" + q);
			Record item = (Record) objClass.getClass().newInstance();
			item.read(r.readInt(), r);
			list.add(item);

		}
		return list;
	}

}
