/*
 * Caches SelectedCar values per car id in a Hashtable and tags the whole cache with one key
 * string, so a caller can detect a key change and discard it.
 */
package com.app.cache.page;

import com.selvevia.car.SelectedCar;

import java.util.Hashtable;

public class PageCache {

	private Hashtable entries;

	private String key;

	public PageCache(String key) {
		this.key = key;
		entries = new Hashtable();
	}

	public boolean matchesKey(String key) {
		// A null argument never matches, even if the stored key is null.
		return key != null && key.equals(this.key);
	}

	public SelectedCar getEntry(String carId) {
		if (carId != null) {
			return (SelectedCar) entries.get(carId);
		}
		return null;
	}

	// A null value removes the entry
	public void putEntry(String carId, SelectedCar data) {
		if (carId != null) {
			if (data == null) {
				entries.remove(carId);
			} else {
				entries.put(carId, data);
			}
		}
	}

}
