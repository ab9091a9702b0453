// Stand-in for the Android Support Library's ContextCompat (not served here): only the call
// Permit makes, handed on to the platform's own Context call (API 23 and up).
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {

    /**
     * Unlike the library, needs API 23.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
