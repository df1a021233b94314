// Stand-in for the host's plug-in framework (RePlugin): the host process is not rebuilt here.
// Plug-in and host share one application context, taken from the running Android (Robolectric) app.
package com.qihoo360.replugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public final class RePlugin {
    private static final Map<String, IBinder> globalBinders = new HashMap<>();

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

    public static IBinder getGlobalBinder(String name) {
        synchronized (globalBinders) {
            return globalBinders.get(name);
        }
    }

    public static boolean registerGlobalBinder(String name, IBinder binder) {
        synchronized (globalBinders) {
            globalBinders.put(name, binder);
        }
        return true;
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
