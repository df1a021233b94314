/*
 * Manages one lazily created settings object shared across the process, backed by three
 * SharedPreferences files: the private "push" file, a general settings file and an account file,
 * the last two opened through PreferenceOpener. The settings and account getters return a fixed
 * default and the put methods print failures, while the push-file getters let exceptions through.
 * All writes use apply. recordPushClick and saveSettingsBundle pair their writes with a broadcast
 * or a DottingBridge report. getHostClassLoader supplies the loader DottingBridge uses to reach
 * the host statistics class.
 */
package pushx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.browser.push.utils.ConfigUtil;
import com.qihoo360.replugin.RePlugin;

import java.util.Set;

/**
 * push或其它配置管理
 */

public class PushSettingManager {

    public static String TAG = "PushSettingManager";
    public SharedPreferences pushPrefs;
    public SharedPreferences settingsPrefs;
    private SharedPreferences accountPrefs;
    private Context context;

    /**
     * volatile is required for double-checked locking. Without it, another thread could see the
     * reference before the constructor's field writes.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile PushSettingManager instance;

    private PushSettingManager() {
        PushLog.d(TAG, "new PushSettingManager");
        // Takes its context from AppContextProvider, so that provider must be ready before the
        // first getOrCreateInstance call.
        this.context = AppContextProvider.getContext();
        pushPrefs = context.getSharedPreferences("push",
                Context.MODE_PRIVATE);
        settingsPrefs = PreferenceOpener.open(
                context, "com.qihoo.sdk.report.<APP_KEY>",
                context.getPackageName() + "_preferences", ConfigUtil.DEBUG);
        accountPrefs = PreferenceOpener.open(
                context, "com.qihoo.sdk.report.<APP_KEY>",
                "accout_pref", ConfigUtil.DEBUG);
    }

    public static PushSettingManager getInstance() {
        return getOrCreateInstance();
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null.
     */
    public static PushSettingManager getOrCreateInstance() {
        if (instance == null) {
            synchronized (PushSettingManager.class) {
                if (instance == null) {
                    instance = new PushSettingManager();
                }
            }
        }
        return instance;
    }

    public static ClassLoader getHostClassLoader() {
        ClassLoader classLoader;
        // Prefers the host context's class loader and falls back to RePlugin.getHostClassLoader
        // when there is no host context.
        Context hostContext = RePlugin.getHostContext();
        if (hostContext != null)
            classLoader = hostContext.getClassLoader();
        else
            classLoader = RePlugin.getHostClassLoader();

        return classLoader;
    }

    /**
     * Returns -1 for a missing key or a failed read, so those cases look the same as a stored -1.
     */
    public final int getAccountInt(final String key) {
        int retValue = -1;
        try {
            retValue = accountPrefs.getInt(key, -1);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return retValue;
    }

    public final String getSettingString(String key, String defaultValue) {
        String ret = defaultValue;
        try {
            ret = settingsPrefs.getString(key, defaultValue);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return ret;
    }

    /**
     * A missing key or a failed read gives 0.
     */
    public final int getSettingInt(String key) {
        int ret = 0;
        try {
            ret = settingsPrefs.getInt(key, 0);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return ret;
    }

    /**
     * A missing key or a failed read gives -1.
     */
    public final long getSettingLong(String key) {
        long ret = -1;
        try {
            ret = settingsPrefs.getLong(key, -1L);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return ret;
    }

    public final boolean getSettingBoolean(String key, boolean defaultValue) {
        try {
            return settingsPrefs.getBoolean(key, defaultValue);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return defaultValue;
    }

    public final void putSettingLong(String key, long value) {
        try {
            settingsPrefs.edit().putLong(key, value).apply();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void putSettingBoolean(String key, boolean value) {
        try {
            settingsPrefs.edit().putBoolean(key, value).apply();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Unlike the settings getters, these read the push file without a catch. A stored value of
     * another type throws ClassCastException to the caller.
     */
    public final String getPushString(final String key, String defaultValue) {
        return pushPrefs.getString(key, defaultValue);
    }

    public final long getPushLong(final String key, long defaultValue) {
        return pushPrefs.getLong(key, defaultValue);
    }

    /**
     * A missing key reads as true.
     */
    public final boolean getPushBoolean(String key) {
        return pushPrefs.getBoolean(key, true);
    }

    public final void putPushString(final String key, final String value) {
        try {
            pushPrefs.edit().putString(key, value).apply();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public final void putPushLong(final String key, final long value) {
        try {
            pushPrefs.edit().putLong(key, value).apply();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    //推送最后点击时间
    public final void recordPushClick(final long timeMills) {
        // Writes the time to the settings file, then broadcasts the same value under click_time.
        putSettingLong("last_push_click_time", timeMills);
        Intent it = new Intent("com.qihoo.browser.action_push_click");
        it.putExtra("click_time", timeMills);
        context.sendBroadcast(it);
    }

    //保存Bundle中的设置开关
    public final void saveSettingsBundle (Bundle settingsBundle) {
        // Only four known keys are copied, each as a boolean with one success report per key;
        // other keys are ignored. A non-boolean value is stored as false, because
        // Bundle.getBoolean returns false then. Example: {is_open_push=false, foo=1} writes
        // is_open_push=false and reports once.
        Set<String> keys = settingsBundle.keySet();
        for (String key : keys) {
            if (!TextUtils.isEmpty(key) && key.equals("charging_screen_user_enable")) {
                DottingBridge.reportEvent("push_settings_success");
                putSettingBoolean("charging_screen_user_enable",
                        settingsBundle.getBoolean("charging_screen_user_enable"));
            } else if (!TextUtils.isEmpty(key) && key.equals("is_open_push")) {
                DottingBridge.reportEvent("push_settings_success");
                putSettingBoolean("is_open_push",
                        settingsBundle.getBoolean("is_open_push"));
            } else if (!TextUtils.isEmpty(key) && key.equals("PREF_QUICK_OPEN")) {
                DottingBridge.reportEvent("push_settings_success");
                putSettingBoolean("PREF_QUICK_OPEN",
                        settingsBundle.getBoolean("PREF_QUICK_OPEN"));
            } else if (!TextUtils.isEmpty(key) && key.equals("PREF_EXTEND_QUICK_SEARCH")) {
                DottingBridge.reportEvent("push_settings_success");
                putSettingBoolean("PREF_EXTEND_QUICK_SEARCH",
                        settingsBundle.getBoolean("PREF_EXTEND_QUICK_SEARCH"));
            }
        }
    }
}
