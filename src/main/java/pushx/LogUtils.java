/*
 * Logs at info level only while the static debug flag is on and the message is non-null, otherwise
 * returning 0.
 */
package pushx;

import android.util.Log;

public final class LogUtils {

    public static boolean debug = false;

    public static int info(String tag, String msg) {
        if (!debug) {
            return 0;
        }
        if (msg != null) {
            return Log.i(tag, msg);
        }
        return 0;
    }
}
