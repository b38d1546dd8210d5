package com.parking.app;

import java.util.Hashtable;

/**
 * An account that ApplePayFlow registered: its phone number and the auth token that
 * login_details_reset returned for it.
 */
public class NewAccount {

	private String phoneNo;
	private String authToken;

	public NewAccount(String phoneNo, String authToken) {
		this.phoneNo = phoneNo;
		this.authToken = authToken;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public String getAuthToken() {
		return authToken;
	}

	/**
	 * The request parameters that act as this account: phoneNo and authToken, as getParams gives
	 * them for the signed-in account. Callers may add further keys to the returned table.
	 */
	public Hashtable toHashtable() {
		Hashtable params = new Hashtable();
		params.put("phoneNo", phoneNo);
		params.put("authToken", authToken);
		return params;
	}
}
