/*
 * Tracks whether the user has accepted the current server-side terms file, whose time stamp is
 * kept in the termsCondVersion config key. refreshTermsCheck compares that stamp with the
 * server's, at most once a day unless the account is the test account, and writes "expired" when
 * they differ. After that, showExpiredTermsForm displays the terms-changed form, and
 * checkTermsChanged logs acceptance and stores the new stamp. createTermsLoader and openTerms
 * fetch terms pages for display, and all state goes through the owning controller.
 */
package com.parking.app;

import com.parking.app.payment.map.MapOpener;

import ee.brivono.framework.mobile.ComponentTask;
import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.menu.MenuBuilder;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.FileInfo;
import ee.brivono.framework.mobile.model.FileList;
import ee.brivono.framework.mobile.net.ErrorHandler;
import ee.brivono.framework.mobile.net.StatusMessage;

import java.util.Hashtable;

public class TermsHelper { 

	private ParkingController owner;

	public TermsHelper(ParkingController owner) {
		this.owner = owner;
	}

	/**
	 * Unless the agree box's G() returns true, this only shows a reminder. Otherwise a background
	 * task logs an accept event carrying the current file stamp, stores that stamp, and then opens
	 * the verify form.
	 */
	public void checkTermsChanged() {
		final com.codename1.l.r form = owner
				.getTranslationManager()
				.getForm(
						"termsConditionsChangedForm");
		if (!owner.getTranslationManager()
				.findStaticLabel("agreeCheckBox", form).G()) {
			owner.showInfoMessage(
					owner.resolve("pleaseConfirmAcceptingNewTermConditions"), false);
		} else {
			owner.runTask(new MobileApp.TaskCallback() {
				@Override
				public void onStart(MobileApp.CancellableTask mct, Object data) {
					owner.showLoading(form);
				}

				@Override
				public void doInBackground(MobileApp.CancellableTask mct, Object data)
						throws Exception {
					String localeId = owner.resolve("language_code");
					FileInfo fileInfo = findTermsFile(localeId);
					Hashtable params = owner.getParams();
					// findTermsFile throws when the locale's file is absent, and the task then
					// ends in onError.
					params.put("data", "accept_t_and_c_change,"
							+ "terms_change_stamp:" + fileInfo.time);
					params.put("event_log", data);
					owner.requestOperationDefault("event_log", params);
					// Runs only after the event log request returns, so a request that throws
					// leaves the stored version unchanged.
					storeTermsCheck(fileInfo);
				}

				@Override
				public void onSuccess(MobileApp.CancellableTask mct, Object data) {
					owner.stopLoading();
					owner.openVerifyForm(false);
				}

				@Override
				public void onError(MobileApp.CancellableTask mct, Object data, Exception ex) {
					owner.stopLoading();
					owner.handleError(mct, ex);
				}
			});
		}
 
	}

	/**
	 * Saves the check moment as epoch milliseconds in decimal and the accepted stamp;
	 * refreshTermsCheck reads both keys back.
	 */
	private void storeTermsCheck(FileInfo fileInfo) {
		AppConfigWriter helper = owner.getDialogHelper();
		helper.setAppConfig(
				"termsCheckTime",
				Long.toString(System.currentTimeMillis()));
		helper.setAppConfig(
				"termsCondVersion",
				fileInfo.time);
	}

	/**
	 * Touches form components, so the work is posted to the form thread: it sets the agree box
	 * with d(checked), calls s(true) on the terms button when found, then shows or hides the form.
	 */
	private void updateTermsChangedForm(final boolean showForm,
			final boolean checked) {
		owner.runOnFormThread(new Runnable() {
			@Override
			public void run() {
				com.codename1.l.r termsForm = owner
						.getTranslationManager()
						.getForm(
								"termsConditionsChangedForm");
				owner.getTranslationManager()
						.findStaticLabel("agreeCheckBox", termsForm)
						.d(checked);
				com.codename1.l.d_2 termsButton = owner
						.getTranslationManager()
						.findRadio(
								"termsConditionsButton", termsForm);
				if (termsButton != null) {
					termsButton.s(true);
				}
				owner.showOrHideForm(
						"termsConditionsChangedForm",
						showForm);
			}
		});
	}

	/**
	 * Returns true only when config logic is enabled and the stored version is the "expired"
	 * marker; the form is then updated with the box cleared.
	 */
	public boolean showExpiredTermsForm(boolean showDialog) {
		if (owner.getAppConfigLogic().isEnabled()
				&& "expired".equals(owner
						.translate("termsCondVersion"))) {
			updateTermsChangedForm(showDialog, false);
			return true;
		}
		return false;
	}

	/**
	 * Accepts the current locale's server file without any comparison, and throws when the file is
	 * absent.
	 */
	public void recordTermsCheck() throws Exception {
		if (owner.getAppConfigLogic().isEnabled()) {
			String localeId = owner.resolve("language_code");
			FileInfo termsFile = findTermsFile(localeId);
			storeTermsCheck(termsFile);
		}
	}

	/**
	 * Handles three cases for the stored version: a null or empty value stores the server stamp,
	 * "expired" does nothing, and any other value is compared with the server stamp when a check
	 * is due.
	 */
	public void refreshTermsCheck() throws Exception {
		if (owner.getAppConfigLogic().isEnabled()) {
			Account2 acc = owner.getAccountStore();
			// This surname forces the stored version to "0" and skips the daily wait. The compare
			// therefore runs every time and marks the version expired unless the server stamp is
			// "0".
			boolean testAccount = acc != null
					&& "NOWTERMSCONDITIONSTEST"
							.equals(acc.surname);
			AppConfigWriter helper = owner.getDialogHelper();
			String sts = owner
					.translate("termsCondVersion");
			if (testAccount) {
				sts = "0";
			}
			if (sts == null || sts.length() == 0) {
				FileInfo termsFile = findTermsFile(owner
						.resolve("language_code"));
				helper.setAppConfig(
						"termsCondVersion",
						termsFile.time);
				helper.setAppConfig(
						"termsCheckTime",
						Long.toString(System.currentTimeMillis()));
			} else if (!"expired".equals(sts)) {
				long now = System.currentTimeMillis();
				boolean verify = true;
				if (!testAccount) {
					try {
						String t = owner
								.translate("termsCheckTime");
						// Example: a last check at 1,000,000 ms and now at 87,400,001 ms is more
						// than 86,400,000 ms apart, so verify stays true. A clock behind the saved
						// time also forces a check, and an unparsable value is logged and checked
						// too.
						long time = Long.parseLong(t);
						// checked on the server at most once a day
						if (now < time || (now - time) > 86400000L) {

						} else {
							verify = false;
						}
					} catch (Exception ex) {
						ParkingController.logError("CONF_KEY_LAST_TERMS_CONDITIONS_CHECK_TIME read error",
								ex);
					}
				}
				if (verify) {
					String timeStamp2 = findTermsFile(owner
							.resolve("language_code")).time;
					// A changed stamp writes "expired" and leaves the check time alone. A matching
					// stamp only refreshes termsCheckTime, so the next check waits another day.
					if (!sts.equals(timeStamp2)) {
						helper.setAppConfig(
								"termsCondVersion",
								"expired");
					} else {
						helper.setAppConfig(
								"termsCheckTime",
								Long.toString(now));
					}

				}
			}
		}
	}

	public MobileApp.TaskCallback createTermsLoader(
			final com.codename1.l.r form, final int mode) {
		// Reads and trims the URL property once, when the loader is created rather than when it
		// runs.
		String tcUrl = MobileApp.getProperty("X-Parking-TC-URL").trim();
		final String finalurl = tcUrl;
		return new MobileApp.TaskCallback() {
			private StatusMessage result;

			@Override
			public void onStart(MobileApp.CancellableTask mct, Object data) {
				owner.showLoading(form);
			}

			@Override
			public void doInBackground(MobileApp.CancellableTask mct, Object data)
					throws Exception {
				String localeId = owner.resolve("language_code");
				String contents = null;
				// The "system_files" setting asks file_get for the locale file's id. If that
				// returns null, or the setting is a real URL, the page is fetched from the URL
				// with the language appended.
				if ("system_files".equals(finalurl)) {
					String termsFile = getTermsContent(localeId);
					Hashtable params = new Hashtable();
					params.put("data", termsFile);
					contents = owner.requestStringResponse(
							"file_get", params);
				}
				if (contents == null) {
					String url = finalurl + "&language="
							+ localeId;
					try {
						contents = owner.fetchText2(url);
						// A page containing this alert item counts as a failed first attempt. Any
						// first-attempt error is logged and one retry follows, and an exception
						// from the retry reaches onError.
						if (contents != null && contents.indexOf("<li class=\"alert-danger\">") > 0) {
							throw new Exception("not logged in..");
						}
					} catch (Exception e) {
						ParkingController.logError("at 1st attempt ex is ignored: ", e);
						contents = owner.fetchText2(url);
					}
				}
				// Holds the rewritten HTML on the callback so that onSuccess can hand it to the
				// view it opens.
				this.result = StatusMessage.failure(buildTermsHtml(contents));
			}

			@Override
			public void onSuccess(MobileApp.CancellableTask mct, Object data) {
				owner.runOnFormThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Builds the view from a spinner form and the stored result; its
							// execute stops loading on the form thread. Errors while opening are
							// only logged.
							MenuBuilder spinnerForm = owner.buildSpinnerForm(null, false, 1, mode);
							MapOpener.openMap(false,
									new ComponentTask(null, 
											spinnerForm.build(), result, owner.createBackButton(true,
													(String) null),
											16777215,
											"scaled"
													.equals(MobileApp
															.getProperty("X-Parking-Splash-Position")),
													false, null, mode,
													owner.isExpired(), owner.isValidCode(mode), owner.isLoggedIn()) {
										@Override
										public void execute() {
											owner.runOnFormThread(new Runnable() {
												@Override
												public void run() {
													owner.stopLoading();
												}
											});

										}

									}, spinnerForm, owner);
						} catch (Exception e) {
							ParkingController.logError("webViewOpenErr",
									e);
						}
					}
				});
			}

			@Override
			public void onError(MobileApp.CancellableTask mct, Object data, Exception ex) {
				// Restores the terms button and stops loading before the error is reported.
				enableTermsButton();
				owner.handleServiceError(owner.buildFormCallback(mct), ex);
			}
		};
	}

	/**
	 * Acts only on the codes isTermsAction accepts: 3 restores the terms button, 12 and 13 show
	 * the terms-changed form with the box set only for 12, 14 shows the privacy form, and 11 does
	 * nothing.
	 */
	public void handleTermsAction(int actionType) {
		if (actionType == 3) {
			enableTermsButton();
		} else if (actionType == 11) {
			return;
		} else if (actionType == 13 || actionType == 12) {
			updateTermsChangedForm(true,
					actionType == 12);
		} else if (actionType == 14) {
			owner.runOnFormThread(new Runnable() {
				@Override
				public void run() {
					owner.showForm(
							"privacyForm");
				}
			});
		}
	}

	/**
	 * Runs the action first, then always shows the message built from the error handler.
	 */
	public void handleTermsActionWithResult(
			int actionType, ErrorHandler errorHandler) {
		handleTermsAction(actionType);
		owner.showInfoMessage(owner.describeHttpError(errorHandler),
				false);
	}

	public void showTermsDialog(int mode) {
		owner.goToStartScreen(true, mode);
	}

	/**
	 * Does nothing without a translation manager. Otherwise it stops loading, calls s(true) on the
	 * current form's terms button if there is one, and then calls J() on that form.
	 */
	public void enableTermsButton() {
		MobileApp instance = owner.getTranslationManager();
		if (instance != null) {
			com.codename1.l.r currentForm = instance.getPlatformForm();
			owner.stopLoading();
			com.codename1.l.j radioButton = owner
					.getTranslationManager()
					.findComponent(
							"termsConditionsButton", (com.codename1.l.k) currentForm);
			if (radioButton != null) {
				radioButton.s(true);
			}
			currentForm.J();
		}
	}

	/**
	 * Demotes h1 headings to h3, then drops anchor tags but keeps their inner text. Tags are found
	 * in a lower-cased copy with the same indices, so any letter case matches.
	 */
	private static String buildTermsHtml(String contents) {
		String s = StringUtil.replaceAll(contents,
				"<h1>", "<h3>");
		s = StringUtil.replaceAll(s, "</h1>", "</h3>");		
		StringBuffer sb = new StringBuffer();
		int p=0;
		String rc = s.toLowerCase();
		int prev = 0;
		// keep the link texts, drop the anchor tags
		while ((p = rc.indexOf("<a", p)) >= 0) {
			int p2 = rc.indexOf(">", p);
			int p3 = rc.indexOf("</a>", p2);
			// Example: for "x<a href=u>Link</a>y", p=1, p2=10 and p3=15, so "x" and "Link" are
			// appended and prev becomes 19 for "y". An "<a" with no later ">" or "</a>" is stepped
			// past and kept as text.
			if (p3 > 0 && p2 > 0) {
				if (p>prev) {
					sb.append(s.substring(prev, p));
				}					
				sb.append(s.substring(p2+1, p3));
				prev = p3+4;
				p = prev;
			} else {
				p++;
			}				
		}
		if (prev<s.length()) {
			sb.append(s.substring(prev));
		}
		// Places the optional style property ahead of the fixed background image in the body
		// style.
		String style = MobileApp.getProperty("X-Parking-Webview-Style");
		contents = "<html><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"></head><body"
				+ " style=\""
				+ (style != null ? style + ";" : "")
				+ "background: url(file:///android_asset/bg_320px.png)\">"
				+ sb.toString() + "</body></html>";
		return contents;
	}

	public void openTerms(String localeId) {
		openTermsUrl(localeId, 1);
	}

	/**
	 * The static property holds "locale:url;" entries. Example: for "et" and "en:u1;et:u2;", key
	 * "et:" is found at 6 and "u2" is taken up to the semicolon at 11. A locale with no entry
	 * throws. actionType 2 selects the privacy policy key, and any other value selects the terms
	 * key.
	 */
	private void openTermsUrl(String localeId, int actionType) { 
		owner.getTranslationManager();

		String privacy = MobileApp.getProperty("X-Parking-"
				+ (actionType == 2 ? "Privacy-Policy-URL-Static"
						: "TC-URL-Static"));
		String url;
		if (privacy != null) {
			String key = localeId + ":";
			int p1 = privacy.indexOf(key);
			int p2;
			String line;
			if (p1 >= 0 && (p2 = privacy.indexOf(";", p1)) > 0) {
				line = privacy.substring(p1 + key.length(), p2);
			} else {
				line = null;
			}
			if (line != null) {
				url = line;
			} else {
				throw new RuntimeException("Failed to parse TC-URL-Static: "
						+ privacy);
			}
		} else {
			// Without the static list, the language parameter falls back to the resolved language
			// code when localeId is null.
			String pp = MobileApp.getProperty("X-Parking-TC-URL");
			url = pp
					+ "&language="
					+ (localeId == null ? owner
							.resolve("language_code") : localeId);
		}
		try {
			// URLs ending in .pdf go to the PDF opener, and others open in a web view with back
			// navigation. Failures are logged, not rethrown.
			if (url.endsWith(".pdf")) {
				ConnectionManager.openConnection("now-ui:openPdf").run2(url);
			} else {
				owner.showWebViewWithBack(false, localeId, url,
						11);
			}
		} catch (Exception ex) {
			ParkingController.logError("webViewOpenErr", ex);
		}
	}

	/**
	 * Returns the file's id, which the file_get request sends as its data.
	 */
	public String getTermsContent(String localeId) throws Exception {
		FileInfo fileInfo = findTermsFile(localeId);
		return fileInfo.id;
	}

	/**
	 * Scans the account file list for the exact name, e.g. "terms_conditions_en.html" for "en".
	 * The first match is returned, and no match throws with the localized error prefix.
	 */
	public FileInfo findTermsFile(String localeId) throws Exception {
		FileList files = owner.createAccountOperation();
		String expectedFileName = "terms_conditions_" + localeId + ".html";
		for (int i = 0; i < files.files.size(); i++) {
			FileInfo fileInfo = (FileInfo) files.files.elementAt(i);
			if (expectedFileName.equals(fileInfo.name)) {
				return fileInfo;
			}
		}
		throw new Exception(owner.resolve("errorResponse")
				+ " missing server file " + expectedFileName);
	}

	/**
	 * Accepts exactly the codes that handleTermsAction dispatches, so callers can test a code
	 * before routing it.
	 */
	public static boolean isTermsAction(int actionType) {
		return (actionType == 3
				|| actionType == 11
				|| actionType == 13
				|| actionType == 12 || actionType == 14);
	}
}
