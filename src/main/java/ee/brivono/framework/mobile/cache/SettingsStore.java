/*
 * Keeps string settings and boolean flags in two separate maps obtained from the Storage, with a
 * second flag entry per key used to encode a Boolean that may be null.
 */
package ee.brivono.framework.mobile.cache;

import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.collections.Storage;

public class SettingsStore {
	private MapStore params;
	private MapStore flags;

	public SettingsStore(Storage storage) {
		this.params = storage.newMap();
		this.flags = storage.newMap();
	}

	public void setString(String key, String value) {
		params.put(key, value);
	}

	// The "_IS_NOT_NULL" flag is stored as true when the value is null
	public void setNullableBoolean(String key, Boolean value) {
		setBoolean(key + "_IS_NOT_NULL", value == null);
		if (value != null) {
			setBoolean(key, value.booleanValue());
		}
	}

	/**
	 * Returns null when the marker flag is absent or true. For example, setNullableBoolean(k,
	 * TRUE) stores the marker as false and the value as true, so this returns TRUE.
	 */
	public Boolean getNullableBoolean(String key) {
		Boolean notNull = getBoolean(key + "_IS_NOT_NULL");
		if (notNull != null && !notNull.booleanValue()) {
			return getBoolean(key);
		}
		return null;
	}

	public MapStore getParams() {
		return params;
	}

	public MapStore getFlags() {
		return flags;
	}

	public void setBoolean(String key, boolean value) {
		flags.put(key, value ? Boolean.TRUE : Boolean.FALSE);
	}

	public String getString(String key) {
		return (String) params.get(key);
	}

	public Boolean getBoolean(String key) {
		return (Boolean) flags.get(key);
	}
}
