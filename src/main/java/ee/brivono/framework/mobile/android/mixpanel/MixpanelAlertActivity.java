/*
 * An activity that shows one alert dialog built from the "messageText" and optional "messageTitle"
 * extras of its intent. It finishes when the dialog's Ok button is pressed or the dialog is
 * cancelled. A new intent dismisses the current dialog and replaces the stored intent, so the next
 * onResume builds a dialog from the new extras.
 */
package ee.brivono.framework.mobile.android.mixpanel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import ee.brivono.framework.mobile.android.AndroidBarUtils;

public class MixpanelAlertActivity extends Activity {
    
    static {
        // Runs once when the class loads, before any instance exists, so the theme is in place
        // before the first builder is made.
        AndroidBarUtils.applyLightDialogTheme();
    }
    
    private AlertDialog dialog;

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps a second dialog from being stacked on top when the activity resumes while its
        // dialog is still showing.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(AndroidBarUtils.wrapWithTheme((Context) this));
        Bundle extras = getIntent().getExtras();
        String text = null;
        String title = null;
        if (extras != null) {
            text = extras.getString("messageText");
            title = extras.getString("messageTitle");
        }
        // Without message text there is nothing to show, so the activity finishes at once and no
        // dialog is created.
        if (text == null) {
            dismissAndFinish();
        } else {
            builder.setMessage(text);
            if (title != null) {
                builder.setTitle(title);
            }
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dismissAndFinish();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    dismissAndFinish();
                }
            });
            dialog = builder.create();
            dialog.show();
        }
    }
    
    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        System.out.println("setIntent");
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        if (dialog != null) {
            System.out.println("dismissed old dialog!");
            // Once dismissed, the dialog no longer counts as showing, so the onResume guard lets a
            // fresh dialog be built.
            dialog.dismiss();
        }
        
        setIntent(intent);
        System.out.println("newIntent");
    }
    
    private void dismissAndFinish() {
        if (dialog != null) {
            dialog.dismiss();
        }
        finish();
    }

}
