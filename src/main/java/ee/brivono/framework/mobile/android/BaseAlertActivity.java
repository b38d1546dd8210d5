/*
 * Shows a themed alert dialog built from the extras that BaseAlarmReceiver.startAlertActivity
 * writes, and finishes itself however the dialog closes. The positive button starts activityClass
 * with a stop intent or a parking command intent, depending on the isStop extra.
 */
package ee.brivono.framework.mobile.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public abstract class BaseAlertActivity extends Activity {

	private AlertDialog dialog;
	private Class activityClass;
	private int iconRes;

	public BaseAlertActivity(Class activityClass, int iconRes) {
		this.activityClass = activityClass;
		this.iconRes = iconRes;
	}

	@Override
	protected void onResume() {
		super.onResume();

		AlertDialog.Builder builder = new AlertDialog.Builder(AndroidBarUtils.wrapWithTheme(
				(Context) this));
		String pck = this.getClass().getPackage().getName() + ".";

		String text = null;

		// These defaults apply only when the intent has no extras at all; with extras, any missing
		// key becomes null.
		String reminderDialogTitle = "title";
		String cancelButton = "cancel";
		String openButton = "open";
		boolean isStop = false;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			text = extras.getString(pck + "text");
			reminderDialogTitle = extras.getString(pck
					+ "reminderDialogTitle");
			cancelButton = extras.getString(pck
					+ "cancelButton");
			openButton = extras
					.getString(pck + "openButton");
			isStop = extras.getBoolean(pck + "isStop");
		}

		if (text != null) {
			builder.setMessage(text);
		} else {
			// Without a text extra, the message lists every received extra as key and value, to
			// show what arrived instead.
			StringBuffer objs = new StringBuffer(", but got: ");
			if (extras != null) {
				for (String key : extras.keySet()) {
					objs.append(key + " " + extras.get(key) + ";");
				}
			}
			builder.setMessage("Error: Please use intent param " + pck
					+ "text" + objs);
		}
		builder.setTitle(reminderDialogTitle);
		builder.setIcon(iconRes);

		builder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				BaseAlertActivity.this.dialog.dismiss();
				BaseAlertActivity.this.finish();
			}
		});

		// Copied into a final local so the anonymous listener can read it.
		final boolean isStopAction = isStop;
		builder.setPositiveButton(openButton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = isStopAction ? 
					ParkingReminderCommand.buildStopIntent(BaseAlertActivity.this, activityClass) :
					ParkingReminderCommand.buildParkingCommandIntent(BaseAlertActivity.this, activityClass);
				BaseAlertActivity.this.startActivity(intent);
				BaseAlertActivity.this.dialog.dismiss();
				BaseAlertActivity.this.finish();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				BaseAlertActivity.this.dialog.dismiss();
				BaseAlertActivity.this.finish();
			}
		});

		// onResume runs on every return to the foreground, so any earlier dialog is dismissed
		// before the new one replaces it.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = builder.create();
		dialog.show();
	}
}
