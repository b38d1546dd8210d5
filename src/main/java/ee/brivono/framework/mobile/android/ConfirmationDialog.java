/*
 * Serves the "now-dialog" protocol: each opened task keeps its extension string and, when run with
 * a Profile, shows a modal dialog whose texts come from the profile's fields. With a city set it
 * shows a two-item choice list, otherwise a message or a text box with one or two buttons and an
 * optional checkbox. Every dialog is built and shown on the UI thread. The chosen answer goes back
 * through onResult after the task removes itself from the handler's live tasks, and close2
 * dismisses any open dialog and also unregisters.
 */
package ee.brivono.framework.mobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;

import ee.brivono.framework.mobile.AsyncResult;
import ee.brivono.framework.mobile.ClosableTask;
import ee.brivono.framework.mobile.ConnectionManager.ProtocolHandler;
import ee.brivono.framework.mobile.StringUtil;
import ee.brivono.framework.mobile.Task;
import ee.brivono.framework.mobile.TitledAsyncResult;
import ee.brivono.framework.mobile.net.Profile;

import java.io.IOException;
import java.net.URLDecoder;

public class ConfirmationDialog implements ClosableTask {
	private String source;
	private static final int[] zeroArray = new int[] { 0 };

	/**
	 * Creates the handler for the "now-dialog" protocol; its open builds one task per extension
	 * string.
	 */
	public static void register() {
		new ConfirmationDialogFactory("now-dialog");
	}

	public ConfirmationDialog(String source) {
		this.source = source;
		this.dialog = null;
	}

	/**
	 * Assigned on the UI thread when the dialog is shown; a second run2 while it is set throws,
	 * which the catch turns into unregister plus onError.
	 */
	private AlertDialog dialog;

	@Override
	public Object run2(final Object caller) throws Exception {
		if (!(caller instanceof AsyncResult))
			throw new Exception("parameter has to be NOWConnectionListener!");
		// The caller is used as a Profile, and its getResult must be the Activity that hosts the
		// dialog.
		final Profile profile = (Profile) caller;
		try {
			if (dialog != null)
				throw new RuntimeException("dialog already open");
			final Activity activity = (Activity) profile.getResult();
			final Context context = AndroidBarUtils.wrapWithTheme(activity);
			if (profile.getCity() != null) {
				this.showChoiceDialog(activity, profile);
			} else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						context);
				// One-element arrays let the click listener, created earlier, see views that are
				// created later.
				final EditText[] texts = new EditText[1];
				final CheckBox[] checks = new CheckBox[1];
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						String result = null;
						String appendix = "";
						// A ticked checkbox adds "_ON" to the answer, so the positive button then
						// gives "YES_ON".
						if (checks[0] != null && checks[0].isChecked())
							appendix = "_ON";
						// In text mode the positive button returns the typed text and any other
						// button returns null; the soft keyboard is hidden either way.
						if (texts[0] != null) {
							if (arg1 == Dialog.BUTTON_POSITIVE)
								result = texts[0].getText().toString();
							((InputMethodManager) activity
									.getSystemService(Context.INPUT_METHOD_SERVICE))
									.hideSoftInputFromWindow(
											texts[0].getWindowToken(), 0);
						} else
							switch (arg1) {
							case Dialog.BUTTON_POSITIVE:
								result = "YES" + appendix;
								break;
							case Dialog.BUTTON_NEGATIVE:
								result = "NO" + appendix;
								break;
							}
						sendResult(profile, result);
					}
				};
				// The part of source before '?' is split once on ':', and the second piece is the
				// dialog mode checked below, as with "confirm:info".
				String[] options = StringUtil.splitLimited(StringUtil
						.splitLimited(source, "?", 2)[0], ":", 2);
				final String cText = profile.getAddress();
				if (cText != null) {
					checks[0] = new CheckBox(context);
					checks[0].setText(URLDecoder.decode(cText, "utf-8"));
					builder.setView(checks[0]);
				}
				// The text box is built in a UI-thread task posted before the one that shows the
				// dialog, so it replaces any checkbox as the dialog view before the dialog is
				// built.
				if (profile.isPremium()) {
					final String question = profile.getFirstName();
					if (question != null)
						builder.setMessage(question);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							texts[0] = new EditText(context);
							if (profile instanceof TitledAsyncResult) {
								String title = ((TitledAsyncResult) profile)
										.getTitle();
								if (title != null)
									texts[0].setText(title);
							}
							texts[0].setLines(4);
							texts[0].setGravity(Gravity.TOP);
							String hint = profile.getNickname();
							if (hint != null)
								texts[0].setHint(hint);
							builder.setView(texts[0]);
						}
					});

				} else
					builder.setMessage(profile.getFirstName());
				// The first slot of options is reused to hold button labels: the email for the
				// positive button and the phone for the negative one.
				options[0] = profile.getEmail();
				builder.setPositiveButton(options[0], listener);
				String title = profile.getCountry();
				if (title != null)
					builder.setTitle(URLDecoder.decode(title, "utf-8"));

				// Modes "info" and "warning" get only the positive button.
				if (!"info".equals(options[1]) && !"warning".equals(options[1])) {
					// activate cancel button when not in notification mode
					options[0] = profile.getPhone();
					builder.setNegativeButton(options[0], listener);
				}
				// The dialog cannot be dismissed by back or by an outside tap, so only a button
				// ends it with an answer.
				builder.setCancelable(false);
				final AlertDialog.Builder clicked = builder;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dialog = clicked.show();
					}
				});
			}
		} catch (Exception e) {
			// Any failure while preparing the dialog unregisters the task and reports the error to
			// the profile.
			unregister();
			profile.onError(e);
		}
		return null;
	}

	/**
	 * The task leaves the live list before the listener is told the result.
	 */
	private void sendResult(AsyncResult connectionListener, String result) {
		unregister();
		connectionListener.onResult(this, result);
	}

	private void showChoiceDialog(final Activity activity,
			final Profile profile) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder;
				// Below API 11 the plain dialog theme is used, otherwise the Holo theme without an
				// action bar.
				if (Build.VERSION.SDK_INT < 11)
					builder = new AlertDialog.Builder(new ContextThemeWrapper(
							activity, android.R.style.Theme_Dialog));
				else {
					builder = new AlertDialog.Builder(new ContextThemeWrapper(
							activity,
							android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth));
				}
				final CharSequence[] items = { profile.getEmail(),
						profile.getPhone() };
				builder.setTitle(profile.getCountry());
				builder.setSingleChoiceItems(items, -1,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int item) {
								String answer;
								// Picking the first item (email label) answers "YES", the second
								// (phone label) "THIRD"; the negative button, labelled with the
								// city, answers "NO".
								switch (item) {
								case 0:
									answer = "YES";
									break;
								case 1:
									answer = "THIRD";
									break;
								default:
									answer = "NO";
								}
								// Choosing a list item does not close the dialog itself, so it is
								// dismissed here before the answer is sent.
								if (ConfirmationDialog.this.dialog != null)
									ConfirmationDialog.this.dialog.dismiss();
								sendResult(profile, answer);
							}
						});
				builder.setCancelable(false);
				builder.setNegativeButton(profile.getCity(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								sendResult(profile, "NO");
							}
						});
				dialog = builder.show();
			}
		});
	}

	private void unregister() {
		ConfirmationDialogFactory.removeTask(this);
	}

	@Override
	public void close2() throws IOException {
		if (this.dialog != null)
			this.dialog.dismiss();
		// NB! unregister
		ConfirmationDialogFactory.removeTask(this);
	}

	private static class ConfirmationDialogFactory extends ProtocolHandler {
		public ConfirmationDialogFactory(String protocol) {
			super(protocol);
		}

		@Override
		public Task open(String extension) {
			// Each task is added to the handler's live tasks, which sendResult, unregister and
			// close2 later remove.
			return addLiveTask(new ConfirmationDialog(extension));
		}
	}
}
