package pushx;

import android.util.Log;

public final class LogUtils {

    public static boolean debug = false;

    public static int info(String TAG, String msg) {
        if (!debug) {
            return 0;
        }
        if (msg != null) {
            return Log.i(TAG, msg);
        }
        return 0;
    }
}
