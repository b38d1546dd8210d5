/*
 * Drives the in-app rating prompt. showRatingPrompt counts qualifying visits in the "appRated"
 * value, and checkRatingEligibility/fetchRatingUrl load a platform-specific store URL into
 * ratingUrl. Once that URL is loaded, showRatingDialog offers like/dislike buttons. "Like" opens
 * ratingUrl; "dislike" opens the comment form, which submitComment and restoreComment send through
 * the shared task from createSubmitCallback. That task posts a support request or falls back to
 * the mail client. Any answer to the dialog stores "5", which getRatingCount reports as -1, so
 * regular accounts are not prompted again.
 */
package com.parking.app;

import com.app.payment.IndexListener;
import com.app.payment.StateListener;
import com.parking.app.common.action.CheckedAction;
import com.codename1.l.ai;
import com.codename1.l.aj;
import com.codename1.l.d_2;
import com.codename1.l.j;
import com.codename1.l.k;
import com.codename1.l.n;
import com.codename1.l.r;

import ee.brivono.framework.mobile.ConnectionManager;
import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.ScheduledTask;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.collections.MapStore;
import ee.brivono.framework.mobile.menu.TextFieldHints;
import ee.brivono.framework.mobile.model.Account2;
import ee.brivono.framework.mobile.model.ParkingRecord;

public class AppRatingController {

	/**
	 * Controller that every UI, config and task call goes through; set only by the public
	 * constructor.
	 */
	ParkingController app;
	/**
	 * Null until fetchRatingUrl finds a config entry, and no dialog is shown while it is null.
	 * Once set it is kept, so checkRatingEligibility does not query again.
	 */
	private String ratingUrl;

	/**
	 * Not callable from outside, so every instance gets its controller through the public
	 * constructor.
	 */
	private AppRatingController() {
	}

	public AppRatingController(ParkingController app) {
		this.app = app;
	}

	public void requestRating(ParkingRecord session) {
		handleSession(session);
	}

	/**
	 * Aborts with an info message when the trimmed "commentBox" text is empty, so whitespace-only
	 * input counts as empty. Name and surname are validated only when "nameEntryContainer" exists
	 * and isNotReplaced. A null from either validator returns before any task is started, and the
	 * validators handle their own messages.
	 */
	public void submitComment(r comment, final ParkingRecord session) {
		final MobileApp resourceManager = app.getTranslationManager();
		ai lbl = resourceManager.findFormLabel("commentBox", comment);
		lbl.bQ();
		final String txt = lbl.v().trim();

		if (txt.length() == 0) {
			app.showInfoMessage(app.resolve("appRatingPleaseFillInFeedbackError"), false);
			return;
		}

		final String name, surname;

		j panel = resourceManager.findComponent("nameEntryContainer", (k) comment);

		if (panel != null && resourceManager.isNotReplaced(panel)) {
			name = app.validateName("nameField", comment);
			if (name == null) {
				return;
			}

			surname = app.validateSurname("surnameField", comment);
			if (surname == null) {
				return;
			}
		} else {
			// Null names tell doInBackground to skip storing the contact name.
			name = surname = null;
		}

		app.runTask(createSubmitCallback(txt, name, surname, session));
	}

	/**
	 * Builds the task shared by submitComment and restoreComment. onStart shows loading on the
	 * platform form. doInBackground optionally stores a contact name and then sends the support
	 * request. The listener's outcome reaches showResult, which stops loading and runs
	 * handleSession before showing either thanks or the mail client.
	 */
	private MobileApp.TaskCallback createSubmitCallback(final String comment, final String name, final String surname, final ParkingRecord session) {
		return new MobileApp.TaskCallback() {

			@Override
			public void onStart(MobileApp.CancellableTask task, Object params) {
				app.showLoading(app.getTranslationManager().getPlatformForm());
			}

			@Override
			public void doInBackground(MobileApp.CancellableTask task, Object params) throws Exception {
				// Both values must be present; restoreComment always passes nulls, so this branch
				// only runs for a submitComment call that validated names.
				if (name != null && surname != null) {
					String contact = SubscriptionFormBuilder.buildContactName(app.getAccountStore(), name, surname);
					app.storeWalletData(contact);
				}

				String subject = app.resolve("rateAppNegativeFeedbackSubject");

				app.getMenuHelper().submitSupportRequest(subject, comment, new StateListener() {

					@Override
					public void onStateChanged(boolean success) {
						// If sending succeeds, the user gets the thanks message. If it fails, the
						// mail client is opened with the configured feedback address.
						if (success) {
							showResult(null);
						} else {
							// If the feedback address lookup throws, loading is stopped and the
							// error shown on the form thread. showResult is not reached in that
							// case, so handleSession is not run either.
							try {
								String emailAddress = app.getTimerHelper().getFeedbackEmail();
								showResult(emailAddress);
							} catch (final Exception exc) {
								app.runOnFormThread(new Runnable() {

									@Override
									public void run() {
										app.stopLoading();
										app.showErrorMessage(app.describeThrowable(exc), exc);
									}
								});
							}
						}
					}
				});
			}

			@Override
			public void onError(MobileApp.CancellableTask task, Object params, Exception error) {
				// Loading is stopped first so the indicator does not stay up while handleError
				// deals with the failure.
				app.stopLoading();
				app.handleError(task, error);
			}

			@Override
			public void onSuccess(MobileApp.CancellableTask task, Object result) {

			}

			// A null address means the request was sent and the thanks dialog appears. A non-null
			// address opens the mail client with the same subject and comment; if that throws, the
			// exception message is shown instead.
			final void showResult(final String emailAddress) {
				n.d().a(new Runnable() {

					@Override
					public void run() {
						app.stopLoading();
						handleSession(session);
						
						if (emailAddress == null) {
							app.showMessageDialog(app.resolve("appRatingThanksForFeedbackMessage"), null, null, true,
									app.resolve("appRateThanksTitle"));

						} else {
							try {
								app.sendEmail(emailAddress, app.resolve("rateAppNegativeFeedbackSubject"), comment);
							} catch (Exception e) {
								app.showInfoMessage(e.getMessage(), false);
							}
						}
					}
				});

			}
		};
	}

	/**
	 * Sets the notes and button texts and prepares the comment box. The name/surname block is
	 * shown and prefilled with the account's display name and surname only when an account exists
	 * and isMissingCredentials is true; otherwise it is hidden. Returns the dialog title text for
	 * the caller.
	 */
	public String prepareCommentForm(r form) {
		MobileApp resourceManager = app.getTranslationManager();
		resourceManager.findFormLabel("commentNotes", form).b(app.resolve("rateAppNotLikedFeedbackDialogMessage"));
		d_2 submitButton = resourceManager.findFormButton("submitButton", form);
		if (submitButton != null) {
			submitButton.b(app.resolve("appRatingFeedbackSubmitCommand"));
		}
		ai commentBox = resourceManager.findFormLabel("commentBox", form);
		commentBox.t(2);
		TextFieldHints.setHintUIAligned(commentBox, "TextHintSmallerTextArea", true);
		k nameEntryContainer = resourceManager.findFormContainer("nameEntryContainer", form);
		Account2 account = app.getAccountStore();
		if (account != null && app.getMenuHelper().isMissingCredentials(account)) {
			app.showComponent(nameEntryContainer);
			aj nameField = resourceManager.findTextField("nameField", form);
			app.prepareTextField(nameField);
			nameField.b(account.getDisplayName());
			aj surnameField = resourceManager.findTextField("surnameField", form);
			app.prepareTextField(surnameField);
			surnameField.b(account.getDisplaySurname());
			commentBox.f(nameField);
		} else {
			app.hideComponent(nameEntryContainer);
			commentBox.f((j) null);
		}
		app.getAccountStore();
		return app.resolve("rateAppNotLikeFeedbackDialogTitle");
	}

	/**
	 * Returns silently without an account, and for ordinary calls also when getRatingCount is -1
	 * (already rated), unless the account is a test account. Nothing is shown while ratingUrl is
	 * null.
	 */
	private void showRatingDialog(final ParkingRecord session, final boolean testing) {
		Account2 account = app.getAccountStore();
		if (account == null) {
			return;
		}
		final boolean isTestAccount = isRatingTestAccount(account);
		// The testing flag from testRatingDialog skips the already-rated check.
		if (!testing && !isTestAccount && getRatingCount() == -1) {
			return;
		}

		final AppConfigWriter configWriter = app.getDialogHelper();
		if (ratingUrl != null) {
			app.showConfirmWithOption(app.resolve("rateAppTitle"), "", app.resolve("rateAppLikeButton"), app.resolve("rateAppHateButton"), null,
					new IndexListener() {

						private void recordRated() {
							configWriter.setAppConfig("appRated", "5");
						}

						// recordRated runs for every index, so even answers other than 1 and 2
						// mark the app as rated. Index 1 opens the store URL and index 2 the
						// comment form.
						@Override
						public void onIndex(int index) {
							recordRated();
							if (index == 1) {
								app.openFormInternal(ratingUrl, (r) null, false);
							} else if (index == 2) {
								openCommentForm(session);
							}
						}
					}, app.resolve("rateAppDontShowButton"));
		}
	}

	/**
	 * Sets "commentFormFlow" and "sessionData" on the form before showing it, so the form has both
	 * when it appears.
	 */
	private void openCommentForm(final ParkingRecord session) {
		app.runOnFormThread(new Runnable() {
			@Override
			public void run() {
				r comment = app.getTranslationManager().getForm("commentForm");
				comment.b("commentFormFlow", new Integer(1));
				comment.b("sessionData", session);
				app.showFormByName("commentForm");
			}
		});
	}

	/**
	 * Resubmits a comment saved on the form under "comment" and "session", always without name and
	 * surname.
	 */
	public void restoreComment(r comment) {
		String txt = (String) comment.e("comment");
		ParkingRecord session = (ParkingRecord) comment.e("session");
		app.runTask(createSubmitCallback(txt, null, null, session));
	}

	/**
	 * Fetches the URL one step before showRatingPrompt's threshold of 5, so it is ready in time.
	 * For example, stored "count4" gives 4 here and triggers the fetch; the next prompt raises it
	 * to 5 and can show the dialog. An already-rated value (-1) qualifies only for test accounts.
	 */
	public void checkRatingEligibility() {
		if (ratingUrl == null) {
			int ratingCount = getRatingCount();
			Account2 account = app.getAccountStore();
			if (account != null && (ratingCount >= 4 || isRatingTestAccount(account))) {
				fetchRatingUrl();
			}
		}
	}

	/**
	 * Looks up "appRatingUrl_<os>", with "_Alternate" appended when isAlternateRatingUrl is true.
	 * A null OS name leaves ratingUrl unchanged. Errors are logged rather than thrown, so callers
	 * continue even when the lookup fails.
	 */
	private void fetchRatingUrl() {
		try {
			MapStore config = app.getAppConfig();
			String os = MobileApp.getOsName();
			if (os != null) {
				String key = "appRatingUrl_" + os + (isAlternateRatingUrl() ? "_Alternate" : "");
				ratingUrl = (String) config.get(key);
				if (ratingUrl == null) {
					System.out.println("no rating url found for key '" + key + "'");
				}
			}
		} catch (Exception e) {
			ParkingController.logError("appRatingUrl query error", e);
		}
	}

	/**
	 * Runs the URL fetch as a background action, then shows the dialog in testing mode with no
	 * session, which also bypasses the rated check. Always returns true.
	 */
	public boolean testRatingDialog() {
		System.out.println("showAppRatingTest!");
		app.runTask(new CheckedAction(app) {

			@Override
			public void performAction() throws Exception {
				fetchRatingUrl();
			}

			@Override
			public void onSuccess() {
				showRatingDialog(null, true);
			}
		});
		return true;
	}

	/**
	 * Only the exact surname "NOWAPPRATETEST" qualifies; a null surname gives false. Test accounts
	 * bypass both the rated check and the count threshold.
	 */
	private static boolean isRatingTestAccount(Account2 account) {
		return "NOWAPPRATETEST".equals(account.surname);
	}

	/**
	 * "5" means rated and returns -1. "countN" returns N, so "count3" gives 3. Null, bare "count",
	 * or a non-numeric tail such as "countx" all give 0.
	 */
	private int getRatingCount() {
		String rated = app.translate("appRated");
		if ("5".equals(rated)) {
			return -1;
		}

		int count = 0;
		if (rated != null && rated.startsWith("count") && rated.length() > "count".length()) {
			try {
				count = Integer.parseInt(rated.substring("count".length()));
			} catch (Exception ignored) {
			}
		}

		return count;
	}

	/**
	 * Any null result or exception from the connection counts as false, so the standard URL key is
	 * used.
	 */
	private boolean isAlternateRatingUrl() {
		try {
			Boolean special = (Boolean) ConnectionManager.openConnection("now-ui:isUsingSpecialAppRatingUrl").run2(StringUtil.cacheGet("appClassInstance"));
			return special != null && special;
		} catch (Exception e) {
			ParkingController.logError("isUsingSpecialAppRatingUrlEx", e);
			return false;
		}
	}

	/**
	 * Returns at once unless the menu helper's isZendeskSupported check passes. The rest runs on
	 * the form thread, needs an account with a non-blank contact detail, and then either schedules
	 * the dialog or stores the incremented count.
	 */
	public void showRatingPrompt(final ParkingRecord session) {
		if (app.getMenuHelper().isZendeskSupported() == false) {
			return;
		}

		app.runOnFormThread(new Runnable() {

			@Override
			public void run() {
				Account2 account = app.getAccountStore();
				if (account == null) {
					return;
				}

				// Returns when the account's contact email is blank.
				if (app.getMenuHelper().isBlankDetail(account) == true) {
					return;
				}

				boolean isTestAccount = isRatingTestAccount(account);
				int ratingCount = getRatingCount();
				// Unrated or test accounts get one more visit counted.
				if (isTestAccount || ratingCount != -1) {
					ratingCount++;
					final AppConfigWriter configWriter = app.getDialogHelper();
					// The dialog is scheduled only when ratingUrl is loaded and the count reaches
					// 5 or the account is a test account. In that case the count is not written
					// back. For example, stored "count4" becomes 5 and the dialog is scheduled
					// while "count4" stays stored. If ratingUrl is null, "count5" is written
					// instead.
					if (ratingUrl != null && (isTestAccount || ratingCount >= 5)) {
						// show dialog
						app.fireLongEvent(new ScheduledTask(app) {
							@Override
							public void execute() {
								app.runOnFormThread(new Runnable() {
									@Override
									public void run() {
										// Rechecked after the 1000 ms delay: the dialog appears
										// only if the app is ready, no blocking view is shown, and
										// the current form is one of the two parking receipt
										// forms.
										if (app.isReady() && app.isBlockingViewShown() == false) {
											r platformForm = app.getTranslationManager().getPlatformForm();
											if (platformForm != null) {
												String formName = platformForm.bf();
												if ("parkingReceiptForm".equals(formName) || "parkingReceiptFormEVC".equals(formName)) {
													showRatingDialog(session, false);
												}
											}

										}
									}
								});
							}
						}, 1000);

					} else {
						configWriter.setAppConfig("appRated", "count" + ratingCount);
					}
				}
			}
		});
	}

	/**
	 * A null session returns to the home screen; otherwise the PIN field is configured for that
	 * session.
	 */
	final void handleSession(ParkingRecord session) {
		if (session == null) {
			app.navigateHome();
		} else {
			app.configurePinField(session);
		}
	}
}
