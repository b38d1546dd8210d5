/*
 * Reports service errors, first checking whether an IOException comes from a missing connection or
 * a down server when a support URL is configured. The check runs as a background task: it fetches
 * the support URL, then requests file_list, while a watchdog thread reports after five seconds if
 * no outcome was shown yet. Each outcome ends in openSettingsOnError, which hands the error to the
 * controller and may switch to the settings form.
 */
package com.app.core.logic.errors;

import com.parking.app.ParkingConfig;
import com.parking.app.ParkingController;
import com.parking.app.common.analytics.MixpanelLogger;
import com.codename1.l.r;

import ee.brivono.framework.mobile.MobileApp;
import ee.brivono.framework.mobile.net.Account2;
import ee.brivono.framework.mobile.model.FileList;
import ee.brivono.framework.mobile.model.HttpClient;

import java.io.IOException;
import java.util.Hashtable;

public class ErrorReporter {

	public static void reportError(final String message, final Exception error,
			final ParkingController controller, final boolean logoutOnBeingToken) {
		// Returns early because the recovery path calls openSettingsOnError itself once the check
		// finishes.
		if (tryNoInternetRecovery(message, error, controller, logoutOnBeingToken)) {
			return;
		}
		final MobileApp app = controller.getTranslationManager();
		openSettingsOnError(controller, app, message, error, logoutOnBeingToken);
	}

	public static boolean tryNoInternetRecovery(final String message, final Exception error,
			final ParkingController controller, final boolean logoutOnBeingToken) {
		// Only IOExceptions with a non-empty supportKey are checked; everything else falls through
		// and returns false.
		if (error != null && error instanceof IOException && ParkingConfig.supportKey != null
				&& ParkingConfig.supportKey.length() > 0) {
			final MobileApp app = controller.getTranslationManager();
			if (app != null) {
				controller.runOnFormThread(new Runnable() {

					@Override
					public void run() {
						controller.showLoading(app.getPlatformForm());
						controller.runTask(new MobileApp.TaskCallback() {

							// finished makes sure only the first report, from the check or the
							// watchdog, is shown.
							boolean finished = false;
							volatile boolean fetchDone;
							volatile boolean listRead;

							@Override
							public void doInBackground(MobileApp.CancellableTask currentTask, Object currentField)
									throws Exception {
								fetchDone = false;
								listRead = false;
								// Reports the likely cause if the checks below have not finished after five seconds
								new Thread() {

									@Override
									public void run() {
										try {
											sleep(5000L);
											// fetchDone still false means the support URL did not
											// answer in time; a fetch that answered with a list
											// not yet read points to the server.
											if (!finished) {
												if (!fetchDone) {
													showNoInternetError();
												} else if (!listRead) {
													showServerDownError();
												}
											}
										} catch (Exception ex) {
										}
									}

								}.start();
								final String info = HttpClient.fetchString(ParkingConfig.supportKey, MobileApp
										.getUserAgent());
								fetchDone = true;
								if (info != null && info.length() > 0) {
									try {
										FileList list = (FileList) controller.requestOperationDefault("file_list",
												new Hashtable());
									} catch (Exception ex) {
										showServerDownError();
										return;
									} finally {
										// Set in finally so the watchdog sees the list step as
										// done whether it succeeded or threw.
										listRead = true;
									}
									showNoInternetError();
									return;
								}
								showNoInternetError();
							}

							@Override
							public void onError(MobileApp.CancellableTask currentTask, Object currentField, Exception ex) {
								showNoInternetError();
							}

							final void showNoInternetError() {
								if (finished) {
									return;
								}
								controller.runOnFormThread(new Runnable() {

									@Override
									public void run() {
										// Checked again on the form thread because the early check
										// above may race with the other report or the watchdog.
										if (!finished) {
											finished = true;
											controller.stopLoading();
											MixpanelLogger.logMixpanelEvent(new Account2("Error: App has no Internet connection"));
											openSettingsOnError(controller, app, message, error, logoutOnBeingToken);
										}
									}

								});
							}

							final void showServerDownError() {
								if (finished) {
									return;
								}
								controller.runOnFormThread(new Runnable() {

									@Override
									public void run() {
										if (!finished) {
											finished = true;
											controller.stopLoading();
											MixpanelLogger.logMixpanelEvent(new Account2("Error: App detected backend down"));
											// The server-down report replaces the original message
											// with the translated text and passes no exception.
											openSettingsOnError(controller, app, controller
													.resolve("applicationServerIsDownError"), null, logoutOnBeingToken);
										}
									}

								});
							}

							@Override
							public void onSuccess(MobileApp.CancellableTask currentTask, Object currentField) {
							}

							@Override
							public void onStart(MobileApp.CancellableTask currentTask, Object currentField) {
							}
						});
					}

				});
				return true;
			}
		}
		return false;
	}

	public static void openSettingsOnError(ParkingController controller, MobileApp app, String msg,
			Exception e, boolean logoutOnBeingToken) {
		// settings is true only when handleServiceError returns true and logoutOnBeingToken is
		// set.
		boolean settings = controller.handleServiceError(msg, e) && logoutOnBeingToken;
		if (app != null) {
			r pf = app.getPlatformForm();
			// && binds tighter than ||, so the settings form opens when the current form's bf()
			// value is splashScreen or when settings is true; either way a non-null app is needed.
			if (pf != null && "splashScreen".equals(pf.bf()) || settings) {
				controller.showForm("settingsForm");
			}
		}
	}

}
