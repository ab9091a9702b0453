// Stand-in for the Android Support Library's ActivityCompat (not served here): only the calls
// Permit makes, handed on to the platform's own Activity calls (API 23 and up).
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Unlike the library, no pre-23 fallback.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
