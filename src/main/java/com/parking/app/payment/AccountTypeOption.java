package com.parking.app.payment;

import com.app.payment.AppRegistry;

/**
 * One entry of the "accountTypesList" list: the account type, its title and description as the list
 * shows them, whether it is a corporate type, and its start class.
 */
public class AccountTypeOption implements AppRegistry {

	private String id;
	private String title;
	private String description;
	private boolean corporate;
	private String type;

	public AccountTypeOption(String id, String title, String description, boolean corporate, String type) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.corporate = corporate;
		this.type = type;
	}

	/** The account type, e.g. "private". */
	public String getId() {
		return id;
	}

	public boolean isCorporate() {
		return corporate;
	}

	/** The start class configured for the type; null when none is. */
	public String getType() {
		return type;
	}

	public String getPrimaryText() {
		return title;
	}

	public String getSecondaryText() {
		return description;
	}
}
