/*
 * Keeps SDK-wide settings in static fields, filled by init from a Bundle and the app context and
 * read back through static getters. resolve parses an incoming push and, when the push carries
 * jump and notification data, reports its arrival with the current network class on a background
 * thread. It then validates the push and rejects repeats by news id through PushIdCache. handle
 * parses and validates a push and, on success, passes it to NewsJumper. Before init runs, the
 * getters return Java defaults: null, 0 or false.
 */
package pushx;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public final class SdkConfig {

    /**
     * Set by init. getContext returns null before that.
     */
    private static Context appContext;

    /**
     * Stored by setCallback and handed back only through getCallback.
     */
    private static NewsLauncher callback;

    private static boolean debug = false;

    /**
     * Stays 0 unless the Bundle given to init contains KEY_PORTAL_SCENE.
     */
    private static int portalScene;

    //子场景
    private static int portalSubscene;

    private static String portalActivityName;

    //协议版本号
    private static final String protocolVersion = "2";

    //签名信息
    private static String sign;

    //渠道号
    private static String market;

    /**
     * Derived by UidUtils during init and sent as uid in the stats URL.
     */
    private static String uid;

    private static String packageName;

    private static String version;

    //app是否支持startactivity
    private static boolean supportStartActivity;

    //app是否支持原生
    private static boolean supportNativeWeb;



    public static void setCallback(NewsLauncher callback) {
        SdkConfig.callback = callback;
    }

    /**
     * Requires a non-null Bundle. Each optional key overwrites its field only when present, so a
     * second init without a key keeps the value from the first. The package name, uid and version
     * are recomputed from the context on every call.
     */
    public static void init(Context context, Bundle info) {
        appContext = context;

        if (info.containsKey("KEY_SIGN")) {
            sign = info.getString("KEY_SIGN");
        }

        if (info.containsKey("KEY_MARKET")) {
            market = info.getString("KEY_MARKET");
        }

        if (info.containsKey("KEY_PORTAL_SCENE")) {
            portalScene = info.getInt("KEY_PORTAL_SCENE");
        }

        if (info.containsKey("KEY_PORTAL_SUBSCENE")) {
            portalSubscene = info.getInt("KEY_PORTAL_SUBSCENE");
        }

        if (info.containsKey("KEY_PORTAL_ACTIVITY_NAME")) {
            portalActivityName = info.getString("KEY_PORTAL_ACTIVITY_NAME");
        }

        if (info.containsKey("KEY_IS_DEBUG")) {
            debug = info.getBoolean("KEY_IS_DEBUG");
        }

        if (info.containsKey("KEY_IS_SUPPORT_STARTACTIVITY")) {
            supportStartActivity = info.getBoolean("KEY_IS_SUPPORT_STARTACTIVITY");
        }

        if (info.containsKey("KEY_IS_SUPPORT_NATIVEWEB")) {
            supportNativeWeb = info.getBoolean("KEY_IS_SUPPORT_NATIVEWEB");
        }


        packageName = context.getPackageName();
        uid = UidUtils.getUid(context);
        version = VersionUtils.getVersion(context);
    }

    public static Context getContext() {
        return appContext;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static int getPortalScene() {
        return portalScene;
    }

    public static int getPortalSubscene() {
        return portalSubscene;
    }

    public static String getPortalActivityName() {
        return portalActivityName;
    }

    public static String getProtocolVersion() {
        return protocolVersion;
    }

    public static boolean isSupportStartActivity() {
        return supportStartActivity;
    }

    public static boolean isSupportNativeWeb() {
        return supportNativeWeb;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static NewsLauncher getCallback() {
        return callback;
    }

    /**
     * The result code is PushValidator's result, changed to -1 when a valid push has an empty news
     * id, or to -2 when that id was already seen. A code of 0 means accepted, and the id is now
     * cached. The arrival report is sent before validation, so a push that is later rejected is
     * still reported.
     */
    public static PushResult resolve(Context context, String info) {
        final NewsPushData push = NewsPushData.parse(info);

        // The report reads pushId, jumpData.type and notifyData.style, so it is skipped unless the
        // push and both of these parts are present.
        if (null != push && null != push.jumpData && null != push.notifyData) {
            // network class: 1 = 2G, 2 = 3G, 3 = 4G, 4 = wifi, 5 = none or unknown
            int netType = 4;
            int networkClass;
            if (context != null) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Counts as connected if any NetworkInfo reports a connection. A null manager or
                // array leaves it false, and the class becomes 5.
                boolean connected = false;
                if (connectivityManager != null) {
                    NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
                    if (allNetworkInfo != null) {
                        for (NetworkInfo networkInfo : allNetworkInfo) {
                            if (networkInfo.isConnected()) {
                                connected = true;
                                break;
                            }
                        }
                    }
                }
                if (connected) {
                    // When NetworkUtils.isWifi is true, the telephony network type is not
                    // consulted.
                    if (NetworkUtils.isWifi(context)) {
                        networkClass = 4;
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext()
                                .getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null) {
                            // TelephonyManager network types grouped into classes 1 to 3. Unlisted
                            // types fall to 5.
                            switch (telephonyManager.getNetworkType()) {
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                case TelephonyManager.NETWORK_TYPE_IDEN:
                                case TelephonyManager.NETWORK_TYPE_GSM:
                                    networkClass = 1;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                    networkClass = 2;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                    networkClass = 3;
                                    break;
                                default:
                                    networkClass = 5;
                                    break;
                            }
                        } else {
                            networkClass = 5;
                        }
                    }
                } else {
                    networkClass = 5;
                }
            } else {
                networkClass = 5;
            }
            // Each class maps to the same netType, and class 4 keeps the initial 4. For example,
            // HSPA gives class 2 and net=2.
            if (networkClass == 1) {
                netType = 1;
            } else if (networkClass == 2) {
                netType = 2;
            } else if (networkClass == 3) {
                netType = 3;
            } else if (networkClass != 4) {
                netType = 5;
            }
            String net = String.valueOf(netType);
            // Every report from resolve uses the action arrived and scene 0.
            String ac = "arrived";
            String scene = "0";
            PushStats toStats = new PushStats(net, ac, scene, push);
            // Fields that init never set are appended as the text null, for example sign=null.
            StringBuilder statsURL = new StringBuilder();
            statsURL.append("http://stats.example/info_flow/s.html?");
            statsURL.append("uid=").append(SdkConfig.uid);
            statsURL.append("&sign=").append(sign);
            statsURL.append("&version=").append(version);
            statsURL.append("&protocolv=").append(protocolVersion);
            statsURL.append("&device=0");
            // t carries the current time in milliseconds.
            statsURL.append("&t=").append(System.currentTimeMillis());
            statsURL.append("&scene=").append(toStats.scene);
            statsURL.append("&pushid=").append(toStats.push.pushId);
            statsURL.append("&type=").append(toStats.push.jumpData.type);
            statsURL.append("&style=").append(toStats.push.notifyData.style);
            statsURL.append("&act=").append(toStats.action);
            statsURL.append("&net=").append(toStats.net);
            StatsReporter reporter = new StatsReporter(statsURL.toString());
            // The report runs on its own thread, and nothing from it affects the PushResult.
            new Thread(new StatsReporter.SendTask(reporter)).start();
        }

        // Validation runs even when push is null, and PushValidator decides the code in that case.
        int code = PushValidator.validate(push);
        if (code == 0) {
            if (TextUtils.isEmpty(push.newsId)) {
                code = -1;
            } else if (PushIdCache.contains(push.newsId)) {
                code = -2;
            } else {
                PushIdCache.put(push.newsId, push.newsId);
                code = 0;
            }
        }
        // A rejected push still carries its notifyData, so the code decides whether that data
        // applies.
        if (null != push) {
            return new PushResult(code, push.notifyData);
        }
        return new PushResult(code, null);
    }

    /**
     * Unlike resolve, this sends no stats and skips the empty-id and repeat checks. It jumps
     * whenever PushValidator returns 0.
     */
    public static void handle(String data) {
        final NewsPushData push = NewsPushData.parse(data);

        int code = PushValidator.validate(push);
        if (code == 0) {
            NewsJumper.jump(push);
        }
    }
}
