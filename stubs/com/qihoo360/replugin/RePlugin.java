// Stand-in for the host's plug-in framework (RePlugin): the host process is not rebuilt here.
// Plug-in and host share one application context, taken from the running Android (Robolectric) app.
package com.qihoo360.replugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.IBinder;

public final class RePlugin {
    public static final class PluginInfo {
        private final String packageName;

        PluginInfo(String packageName) {
            this.packageName = packageName;
        }

        public String getPackageName() {
            return packageName;
        }
    }

    public static Context getPluginContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static Context getHostContext() {
        return getPluginContext();
    }

    public static ClassLoader getHostClassLoader() {
        return RePlugin.class.getClassLoader();
    }

    public static boolean isHostInitialized() {
        return getHostContext() != null;
    }

    /** No other plug-in runs a messenger server in this stand-in host. */
    public static IBinder getGlobalBinder(String name) {
        return null;
    }

    public static String fetchPluginNameByClassLoader(ClassLoader loader) {
        return "push";
    }

    public static PluginInfo getPluginInfo(String pluginName) {
        return new PluginInfo(getPluginContext().getPackageName());
    }

    public static PackageInfo fetchPackageInfo(String pluginName) {
        try {
            Context context = getPluginContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
