package pushx;

import android.content.Context;

/**
 * Looks up the plug-in's own resources by name.
 */
public final class ResourceUtil {

    /** The resource id of type/name in the plug-in's package, 0 when it is missing. */
    public static int getResId(String type, String name) {
        Context context = AppContextProvider.getContext();
        return context == null ? 0 : context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The status bar height in pixels, 0 when the system has none. */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
