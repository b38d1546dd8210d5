package com.b.a.c.rows;

import ee.brivono.framework.mobile.items.ItemSet;
import ee.brivono.framework.mobile.items.ItemValue;
import ee.brivono.framework.mobile.collections.MapStore;

/**
 * Index map of rows
 */
public class RowIndexMap  {
	//List of all rows
	private ItemSet source;
	// index map or null 
	private MapStore indexMap;
	// current size
	private int rowCount;
	
	/**
	 * rowCount is read once here and does not follow later changes to source.
	 */
	public RowIndexMap(ItemSet source) {
		this.source = source;
		rowCount = source.size();
		
		indexMap = null;
	}

	public int getRowCount() {
		return rowCount;
	}

	/**
	 *  
	 * @param viewIndex index in current view
	 * @return row at the mapped original index
	 */
	ItemValue resolveRow(int viewIndex) {
		// Without a map, the view index is the source index. With a map, an unmapped index gives
		// null and the unboxing throws.
		if(indexMap == null) {
			return source.get(viewIndex);
		}
		
		Integer idx = (Integer)indexMap.get(new Integer(viewIndex));
		return source.get(idx.intValue());
	}
	
	
}
