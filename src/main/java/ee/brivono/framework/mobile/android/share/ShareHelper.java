/*
 * Shares content through Android ACTION_SEND intents. saveShareSettings stores the subject, text
 * and chooser title in the photoTakingStore preferences, and shareImage and shareStoredPhoto read
 * them back later to share a JPEG. shareText uses a ShareSpec passed in directly.
 */
package ee.brivono.framework.mobile.android.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import ee.brivono.framework.mobile.android.AndroidApp;
import ee.brivono.framework.mobile.android.DeviceUtil;
import ee.brivono.framework.mobile.android.images.ImageActionHandler;
import ee.brivono.framework.mobile.net.ShareSpec;

import java.io.File;

public class ShareHelper {

    public static void saveShareSettings(Activity activity, ShareSpec ss) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("photoTakingStore", Context.MODE_PRIVATE).edit();
        editor.putString("shareSubject", ss.getSubject());
        editor.putString("shareText", ss.getText());
        editor.putString("selectButton", ss.getSelectButton());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later shareImage already sees the values.
        editor.apply();
    }

    public static void shareImage(Activity activity, Uri imageUri) {
        SharedPreferences prefs = activity.getSharedPreferences("photoTakingStore", Context.MODE_PRIVATE);
        // Keys never saved read as empty strings; only subject, text and select button are
        // restored, and the other two arguments are null.
        final ShareSpec ss = new ShareSpec(prefs.getString("shareSubject", ""),
                prefs.getString("shareText", ""), null, null,
                prefs.getString("selectButton", ""));
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.putExtra(Intent.EXTRA_TEXT, ss.getText());
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, ss.getSubject());
            // The chooser is titled with the stored select-button text; a failure such as no
            // matching activity is logged, not thrown.
            activity.startActivity(Intent.createChooser(shareIntent, ss.getSelectButton()));
        } catch (Exception e) {
            AndroidApp.logException(e);
        }
    }

    public static void shareStoredPhoto(Activity activity) {
        try {
            // Shares only if the file from createPhotoFile with 0 already exists; otherwise
            // nothing happens and no error is raised.
            File file = DeviceUtil.createPhotoFile(activity, 0);
            if (file.exists()) {
                Uri imageUri = ImageActionHandler.toShareableUri(activity, file);
                shareImage(activity, imageUri);
            }
        } catch (Exception ex) {
            AndroidApp.logException(ex);
        }
    }

    public static void shareText(final Activity activity, final ShareSpec ss) {
        // Runs on the UI thread and starts the plain-text intent directly, with no chooser and
        // without the exception logging that shareImage uses.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, ss.getText());
                share.putExtra(Intent.EXTRA_SUBJECT, ss.getSubject());
                share.setType("text/plain");
                activity.startActivity(share);
            }
        });
    }

}
