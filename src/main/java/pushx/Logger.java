/*
 * Writes info logs only when debugEnabled is set and the message is non-null, and otherwise
 * returns 0.
 */
package pushx;

import android.util.Log;

public final class Logger {

    public static boolean debugEnabled = false;

    public static int logInfo(String tag, String msg) {

        int ret = 0;

        if (debugEnabled) {
            if (msg != null) {
                ret = Log.i(tag, msg);
            }
        }

        return ret;
    }

}
