/*
 * Checks Android runtime permissions through the support library and asks for any that are
 * missing.
 */
package ee.brivono.framework.mobile.android.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    public static List<String> getMissingPermissions(Context context, String[] permissions) {
        // Keeps the input order; a permission listed twice appears twice if it is missing.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (isPermissionMissing(context, permission)) {
                missing.add(permission);
            }
        }
        return missing;
    }

    public static boolean isPermissionMissing(Context context, String permission) {
        return (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED);
    }

    public static void requestPermissions(Activity activity, List<String> permissons, int code) {
        // The request code is passed through unchanged so the result callback can match it to this
        // request.
        ActivityCompat.requestPermissions(activity, permissons.toArray(new String[permissons.size()]), code);
    }
}
