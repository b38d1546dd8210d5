package com.parking.app;

/**
 * What SubscriptionFormBuilder built: the name of the form it filled (null when none) and the
 * account type selected on it (null when none).
 */
class FormResult {

	private String formHandle;
	private String selection;

	FormResult(String formHandle, String selection) {
		this.formHandle = formHandle;
		this.selection = selection;
	}

	String getFormHandle() {
		return formHandle;
	}

	String getSelection() {
		return selection;
	}
}
