package com.b.permit.response;

/**
 * Filled from asset element attributes; any field may be null.
 */
public class AssetEntry {
	public String partnerId;
	public String partnerName;
	public String assetType;
	public String assetMatch;
	public String zoneMatch;
}
