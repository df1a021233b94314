/*
 * True only on wifi; having no network gives null, and so false.
 */
package pushx;

import android.content.Context;

public final class NetworkUtils {
    public static boolean isWifi(Context context) {
        return "WIFI".equals(NetworkTypeUtil.getNetworkType(context));
    }
}
