/*
 * The Log stand-in: android.util.Log as a device answers it, with the bytes written (priority,
 * tag, message, two ends), so that Logit copies each line to its file.
 */
package brivozo.magsight;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@Implements(Log.class)
public class DeviceLog extends ShadowLog {
    /**
     * Nothing is written; only the count returns.
     */
    @Implementation
    protected static int i(String tag, String msg) {
        return tag.length() + msg.length() + 3;
    }

    @Implementation
    protected static int d(String tag, String msg) {
        return tag.length() + msg.length() + 3;
    }

    @Implementation
    protected static int e(String tag, String msg) {
        return tag.length() + msg.length() + 3;
    }
}
