/*
 * A mutable entry holding an id, a title, an optional subtitle and selected and flagged flags. The
 * two-argument constructor leaves the subtitle null, and both flags start false.
 * setSubtitleAndFlag changes the subtitle and flag together, while the id cannot change after
 * construction.
 */
package com.app.payment;

public class SessionEntry {
	private int id;
	private String title;
	private String subtitle;
	private boolean selected;
	private boolean flagged;
	public SessionEntry(int id, String title) {
		this(id, title, null);
	}
	public SessionEntry(int id, String title, String subtitle) {
		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
		flagged = false;
		selected = false;
	}
	public boolean isSelected() {
		return selected;
	}
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	public void setSubtitleAndFlag(String subtitle, boolean flagged) {
		this.subtitle = subtitle;
		this.flagged = flagged;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public int getId() {
		return id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public boolean isFlagged() {
		return flagged;
	}
}
