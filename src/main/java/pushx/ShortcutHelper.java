package pushx;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;

/**
 * Puts a shortcut on the home screen.
 */
public final class ShortcutHelper {

    /**
     * Asks the launcher to pin a shortcut with this name, intent and icon. From API 26 through
     * ShortcutManager (false when the launcher cannot pin), below it with the install broadcast.
     */
    public static boolean createShortcut(Context context, String name, Intent intent, Bitmap icon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            if (manager == null || !manager.isRequestPinShortcutSupported()) {
                return false;
            }
            if (intent.getAction() == null) {
                intent.setAction(Intent.ACTION_VIEW);
            }
            ShortcutInfo info = new ShortcutInfo.Builder(context, name).setShortLabel(name)
                    .setIcon(Icon.createWithBitmap(icon)).setIntent(intent).build();
            return manager.requestPinShortcut(info, null);
        }
        Intent install = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        install.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        install.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        install.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
        install.putExtra("duplicate", false);
        context.sendBroadcast(install);
        return true;
    }
}
