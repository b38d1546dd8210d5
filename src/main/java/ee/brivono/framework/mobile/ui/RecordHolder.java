/*
 * Groups an ItemEntry, a PageState and a Tagged marker, set once in the constructor and exposed
 * through no accessors.
 */
package ee.brivono.framework.mobile.ui;

import ee.brivono.framework.mobile.PageState;

public class RecordHolder {
	private ItemEntry item;
	private PageState meta;
	private Tagged marker;

	public RecordHolder(ItemEntry item, PageState meta, Tagged marker) {
		this.item = item;
		this.meta = meta;
		this.marker = marker;
	}
}
