/*
 * Hands out the context of the running plug-in as RePlugin reports it.
 */
package pushx;

import android.content.Context;

import com.qihoo360.replugin.RePlugin;

public final class AppContextProvider {
    public static Context getContext() {
        return RePlugin.getPluginContext();
    }
}
