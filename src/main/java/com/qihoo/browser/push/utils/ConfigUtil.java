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
    public static int densityDpi = 480;
    public static int widthPixels = 1080;
}
