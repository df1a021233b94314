package pushx;

import android.net.Uri;

/**
 * A pushed url opens in the browser only when it is a web address or the browser's own page.
 */
public final class UrlFilter {
    public static boolean isAllowed(String url) {
        String scheme = Uri.parse(url.trim()).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme) || "chrome-native".equalsIgnoreCase(scheme);
    }
}
