/*
 * Abstract row model with four optional text fields, each null until its setter runs. EnterRowView
 * skips any of title, subtitle, detail or footer that is null. Subclasses supply a row type string
 * and the bind step that attaches the row to a form and item list.
 */
package com.b.a.c.rows;

import com.codename1.l.r;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.items.FixedItemList;

/**
 * Base class for the data model of table section and cell rows
 */
public abstract class RowData {
	
	private String title;
	private String subtitle;
	private String detail;
	private String footer;
	

	
	public String getTitle() {
		return title;
	}
	public void setTitle(String s) {
		title = s;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String s) {
		this.subtitle = s;  
	}
	
	public String getDetail() {
		return detail;
	}
	public void setDetail(String s) {
		this.detail = s;  
	}
	
	public String getFooter() {
		return footer;
	}
	public void setFooter(String s) {
		this.footer = s;  
	}
	
	public abstract String getRowType();
	
	/**
	 * Bind or rebind row
	 */
	public abstract void bind(MobileApp app, r form, FixedItemList itemList);
	
}
