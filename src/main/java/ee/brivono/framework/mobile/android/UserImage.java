package ee.brivono.framework.mobile.android;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;

/**
 * The photo of the device owner's profile contact, which "getUserPhoto" shows as the user image.
 */
public class UserImage {

    /**
     * Null when the profile has no photo or the contacts may not be read.
     */
    public static Uri currentUri(AndroidApp app) {
        Cursor cursor;
        try {
            cursor = app.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                    new String[] {ContactsContract.Profile.PHOTO_URI}, null, null, null);
        } catch (SecurityException ex) {
            return null;
        }
        if (cursor == null) {
            return null;
        }
        try {
            String uri = cursor.moveToFirst() ? cursor.getString(0) : null;
            return uri != null ? Uri.parse(uri) : null;
        } finally {
            cursor.close();
        }
    }

    public static Bitmap load(AndroidApp app, Uri uri) throws IOException {
        InputStream in = app.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * Keeps the aspect ratio.
     */
    public static Bitmap scale(Bitmap img, int width) {
        return Bitmap.createScaledBitmap(img, width, Math.max(1, img.getHeight() * width / img.getWidth()), true);
    }
}
