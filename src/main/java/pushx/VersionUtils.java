package pushx;

import android.content.Context;

/**
 * The version name of the app the plug-in runs in.
 */
public final class VersionUtils {
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
