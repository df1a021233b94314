/*
 * Static lookups of the Application and of the current plugin's name, package name and PackageInfo
 * through RePlugin. When there is no host context, the Application is found by reflection and kept
 * in a volatile field, so later calls reuse it.
 */
package pushx;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.qihoo360.replugin.RePlugin;

public class PluginEnv {
    static volatile Application application;

    public static Application getApplication() {
        Context ctx = RePlugin.getHostContext();
        // With a host context, its application context is cast to Application; otherwise a
        // reflective lookup is used.
        return ctx == null?findApplication():(Application)ctx.getApplicationContext();
    }

    private static Application findApplication() {
        // Double-checked: a cached value is returned without locking, and the field is checked
        // again under the lock before the reflective call.
        if(application != null) {
            return application;
        } else {
            synchronized(PluginEnv.class) {
                ClassLoader cl = Application.class.getClassLoader();
                if(application == null) {
                    // A null result is stored as null, so the next call tries again.
                    application = (Application)ReflectUtils.invokeStaticMethod(cl, "android.app.AppGlobals", "getInitialApplication", new Object[0]);
                }
            }

            return application;
        }
    }

    public static String getPluginName() {
        return getPluginNameOf(RePlugin.getPluginContext());
    }

    private static String getPluginNameOf(Context context) {
        // A null context gives an empty name.
        return context == null?"":RePlugin.fetchPluginNameByClassLoader(context.getClassLoader());
    }

    public static String getPluginPackageName() {
        Context ctx = RePlugin.getPluginContext();
        if(ctx == null) {
            return "";
        } else {
            String pluginName = getPluginNameOf(ctx);
            // An empty plugin name falls back to the context's own package name; otherwise the
            // package name comes from the plugin's info record.
            return TextUtils.isEmpty(pluginName)?ctx.getPackageName():RePlugin.getPluginInfo(pluginName).getPackageName();
        }
    }

    public static PackageInfo getPackageInfo() {
        String pluginName = getPluginNameOf(RePlugin.getPluginContext());
        return RePlugin.fetchPackageInfo(pluginName);
    }
}
