package com.qihoo.browser.push.utils;

/**
 * Values of the running plug-in shared across the push classes.
 */
public final class ConfigUtil {
    public static boolean DEBUG = false;
    public static String verifyId;
    public static String versionName;
    public static int versionCode;
    public static String channel;
    /** The device's display metrics, taken when the service is created. */
    public static int densityDpi;
    public static int widthPixels;
}
