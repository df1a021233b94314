/*
 * Wraps the Intent extra getters so that any Throwable, including one from a null intent or a bad
 * extras bundle, yields the default instead of reaching the caller.
 */
package pushx;

import android.content.Intent;

/**
 * Reads intent extras without letting a malformed extra bundle throw.
 */
public final class IntentExtras {
    public static String getString(Intent intent, String key) {
        try {
            return intent.getStringExtra(key);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Alias of getString, with the same null result on failure.
     */
    public static String getStringExtra(Intent intent, String key) {
        return getString(intent, key);
    }

    public static int getInt(Intent intent, String key, int defaultValue) {
        try {
            return intent.getIntExtra(key, defaultValue);
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /**
     * Unlike the int and boolean readers, the default is fixed at 0, both when the key is missing
     * and when reading fails.
     */
    public static long getLong(Intent intent, String key) {
        try {
            return intent.getLongExtra(key, 0L);
        } catch (Throwable t) {
            return 0L;
        }
    }

    public static boolean getBoolean(Intent intent, String key, boolean defaultValue) {
        try {
            return intent.getBooleanExtra(key, defaultValue);
        } catch (Throwable t) {
            return defaultValue;
        }
    }
}
