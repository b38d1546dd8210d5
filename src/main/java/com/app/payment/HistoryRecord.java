package com.app.payment;

import com.b.permit.response.AssetInfo;

/**
 * History record (used with {@link HistoryRow}).
 */
public class HistoryRecord {
    /**
     * Can be null; a null entry gives no subtitle.
     */
    private AssetInfo entry;

    private String title;
    private String subtitle;

    public HistoryRecord (AssetInfo entry, String title, String subtitleSuffix) {
	super();
	this.entry = entry;
	this.title = title;
	// The subtitle exists only when the entry has a non-empty distance: "5" + " km" gives "5 km".
	// A null suffix is appended as the text "null".
	if ((entry != null) && (entry.distance != null) && (entry.distance.length()>0)) {
	    this.subtitle = entry.distance + subtitleSuffix;
	} else {
	    this.subtitle = null;
	}
    }

    /**
     * Get entry represented by this record.
     *
     * @return entry object. Can be null.
     */
    public AssetInfo getEntry() {
	return entry;
    }

    /**
     * Get row title.
     *
     * @return record title.
     */
    public String getTitle() {
	return title;
    }

    /**
     * Get row subtitle, drawn aligned right.
     *
     * @return record subtitle.
     */
    public String getSubtitle() {
	return subtitle;
    }
}
