/*
 * Opens an app-private preference file by name and logs the open only in debug mode.
 */
package pushx;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Opens a preference file of the app.
 */
public final class PreferenceOpener {
    /**
     * appKey goes only into the log, so the file name alone picks the file.
     */
    public static SharedPreferences open(Context context, String appKey, String fileName, boolean debug) {
        if (debug) {
            PushLog.d("PreferenceOpener", "open " + fileName + " for " + appKey);
        }
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }
}
