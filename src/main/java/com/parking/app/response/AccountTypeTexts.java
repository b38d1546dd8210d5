package com.parking.app.response;

/**
 * The configured texts of one account type and the key prefix they were found under.
 */
public class AccountTypeTexts {

	private String desc;
	private String title;
	private String footer;
	private String prefix;

	public AccountTypeTexts(String desc, String title, String footer, String prefix) {
		this.desc = desc;
		this.title = title;
		this.footer = footer;
		this.prefix = prefix;
	}

	public String getDesc() {
		return desc;
	}

	public String getTitle() {
		return title;
	}

	/** May be null. */
	public String getFooter() {
		return footer;
	}

	/** E.g. "accountType_private_"; the texts' keys start with it. */
	public String getPrefix() {
		return prefix;
	}
}
