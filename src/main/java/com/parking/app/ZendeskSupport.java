/*
 * Connects the app to a Zendesk support flow through ConnectionManager connections named
 * "now-ui:...". Every call needs an Endpoint built from the account's access token, which
 * ensureAccountDetails fetches first if missing. The identify task checks the account in the
 * background, then on the form thread either opens the account store or opens support, whose job
 * leads to a confirm dialog and a second task that fetches the feedback address and sends the
 * email.
 */
package com.parking.app;

import com.app.payment.StateListener;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.MobileApp.CancellableTask;
import ee.brivono.framework.mobile.MobileApp.TaskCallback;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.net.Job;
import ee.brivono.framework.mobile.net.NamedJob;
import ee.brivono.framework.mobile.net.Endpoint;

import java.util.Hashtable;

public class ZendeskSupport {
	private ParkingController app;

	public ZendeskSupport(ParkingController app) {
		this.app = app;
	}

	/**
	 * True for a null or whitespace-only contact email.
	 */
	public boolean isBlankDetail(Account2 account) {
		return account.contactEmail == null
				|| account.contactEmail.trim().length() == 0;
	}

	/**
	 * True when the display name or surname is null or whitespace-only.
	 */
	public boolean isMissingCredentials(Account2 account) {
		String name = account.getDisplayName();
		String last = account.getDisplaySurname();
		return name == null || name.trim().length() == 0 || last == null
				|| last.trim().length() == 0;
	}

	/**
	 * Returns null for a missing account or a null or blank access token.
	 */
	public static Endpoint createZendeskUser(Account2 account) {
		if (account == null || account.accessToken == null
				|| account.accessToken.trim().length() == 0)
			return null;
		return new Endpoint(account.accessToken);
	}

	/**
	 * A null result or any exception counts as unsupported; the exception is logged, not thrown.
	 */
	public boolean isZendeskSupported() {
		try {
			Boolean result = (Boolean) ConnectionManager.openConnection(
					"now-ui:isSupportingZendesk").run2(
					StringUtil.cacheGet("appClassInstance"));
			return result != null && result.booleanValue();
		} catch (Exception ex) {
			ParkingController.logError("isSupportingZendeskEx", ex);
			return false;
		}
	}
	
	/**
	 * Only acts when the token is null or blank: phone_open_wap is requested first, and the data
	 * entry is put into the shared params only afterwards, for account_check, whose result must be
	 * an Account2 or the cast fails.
	 */
	public void ensureAccountDetails(Account2 account) throws Exception {
		if (account.accessToken == null
				|| account.accessToken.trim().length() == 0) {
			Hashtable params = app.getParams();
			app.requestOperationDefault("phone_open_wap", params);
			params.put("data", "authentication");
			account.accessToken = ((Account2) app.requestOperationDefault(
					"account_check", params)).accessToken;
		}
	}

	private static void setUpZendeskUser(Endpoint endpoint) throws Exception {
		ConnectionManager.openConnection("now-ui:setUpZendesk").run2(endpoint);
	}

	public void submitSupportRequest(String subject, String message,
			final StateListener listener) throws Exception {
		Account2 account = app.getAccountStore();
		ensureAccountDetails(account);
		Endpoint endpoint = createZendeskUser(account);
		// The listener gets false when the request fails (execute) and true when it succeeds (run).
		sendRequest(new NamedJob(endpoint, message, subject) {
			@Override
			public void execute() {
				listener.onStateChanged(false);
			}

			@Override
			public void run() {
				listener.onStateChanged(true);
			}
		});
	}
	
	public void sendRequest(NamedJob nj) throws Exception {
		ConnectionManager.openConnection("now-ui:sendZendeskRequest").run2(nj);
	}

	/**
	 * hasCredentials is set true when the email, name or surname is missing, and onSuccess then
	 * opens the account store instead of support; both fields carry doInBackground's result to
	 * onSuccess, so they hold values only after the background step ran.
	 */
	public TaskCallback createIdentifyCallback() {
		return new TaskCallback() {
			private boolean hasCredentials;
			private Endpoint endpoint;

			@Override
			public void onStart(CancellableTask task, Object state) {
				app.showLoading(app.getTranslationManager()
						.getPlatformForm());
			}

			@Override
			public void doInBackground(CancellableTask task, Object state)
					throws Exception {
				Account2 account = app.getAccountStore();
				ensureAccountDetails(account);
				if (isBlankDetail(account) || isMissingCredentials(account)) {
					hasCredentials = true;
				} else {
					hasCredentials = false;
					endpoint = createZendeskUser(account);
					// A blank token after ensureAccountDetails leaves no endpoint, which fails the
					// task and sends it to onError.
					if (endpoint == null) {
						throw new Exception(
								"Fatal error: failed to identify with zendesk");
					}
					setUpZendeskUser(endpoint);
				}
			}

			@Override
			public void onSuccess(CancellableTask task, Object state) {
				app.runOnFormThread(new Runnable() {
					@Override
					public void run() {
						app.stopLoading();
						if (hasCredentials) {
							app.openAccountStore("addHelp");
						} else {
							try {
								// The support screen's job calls sendSupportEmail from its execute
								// hook, which leads to the confirm dialog; a failure here is only
								// logged.
								ConnectionManager
										.openConnection("now-ui:openZendesk")
										.run2(new Job(endpoint) {
											@Override
											public void execute() {
												sendSupportEmail();
											}
										});
							} catch (Exception ex) {
								ParkingController.logError("openZendeskEx",
										ex);
							}
						}
					}
				});
			}

			@Override
			public void onError(CancellableTask task, Object state, Exception ex) {
				app.stopLoading();
				app.handleError(task, ex);
			}
		};
	}

	private void sendSupportEmail() {
		confirmSendEmail(app.resolve("sendSupportEmailDialogMessage"), // language:
																		// sendSupportEmailDialogMessage
				app.resolve("sendSupportEmailSubject")); // language:
															// sendSupportEmailSubject
	}

	public void closeAndRefresh() {
		app.runOnFormThread(new Runnable() {
			@Override
			public void run() {
				app.closeForm();
			}
		});
	}

	/**
	 * Closes the form first, then starts the confirm dialog, which queues its own form-thread
	 * step.
	 */
	public void closeAndSendEmail() {
		app.runOnFormThread(new Runnable() {
			@Override
			public void run() {
				app.closeForm();
				sendSupportEmail();
			}
		});
	}

	/**
	 * message is copied to a final local so the anonymous Runnable can capture it; only the yes
	 * answer is given a Runnable, which starts the send-email task.
	 */
	private void confirmSendEmail(String message, final String subject) {
		final String dialogMessage = message;
		app.runOnFormThread(new Runnable() {
			@Override
			public void run() {
				String title = app.resolve("pleaseConfirmTitle"); // language:
																	// pleaseConfirmTitle
				app.showConfirmRun(title, dialogMessage, app.resolve("yes"), app
						.resolve("no"), new Runnable() {
					@Override
					public void run() {
						app.runTask(
								createSendEmailCallback(subject));
					}
				});
			}
		});
	}

	private TaskCallback createSendEmailCallback(final String subject) {
		return new TaskCallback() {
			private String email;

			@Override
			public void onStart(CancellableTask task, Object state) {
				app.showLoading(app.getTranslationManager()
						.getPlatformForm());
			}

			@Override
			public void doInBackground(CancellableTask task, Object state)
					throws Exception {
				// The feedback address is fetched in the background and kept in the field for
				// onSuccess.
				email = app.getTimerHelper().getFeedbackEmail();
			}

			@Override
			public void onSuccess(CancellableTask task, Object state) {
				app.stopLoading();
				// The email goes out with an empty body; a failure is shown as an info message
				// rather than passed to handleError.
				try {
					app.sendEmail(email, subject, "");
				} catch (Exception ex) {
					app.showInfoMessage("Error: " + ex, false);
				}
			}

			@Override
			public void onError(CancellableTask task, Object state, Exception ex) {
				app.stopLoading();
				app.handleError(task, ex);
			}
		};
	}
}
