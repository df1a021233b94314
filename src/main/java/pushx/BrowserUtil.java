/*
 * Keeps a host-side download service running from a background task. pullBrowser checks consent
 * and probes named global binders with pingBinder. Depending on the host version, it starts that
 * service either in the host package or in the "browserx" plugin, then reports an event.
 * getAppVersionName and compareVersion choose the branch, and isPrivacyAccepted gates the whole
 * task. The death recipient reruns pullBrowser whenever it is notified, so the check repeats.
 */
package pushx;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.qihoo.browser.Common;
import com.qihoo.messenger.replugin.ReMessenger;
import com.qihoo360.replugin.RePlugin;

public final class BrowserUtil {
    /**
     * One static recipient is shared by every caller. On notification it only logs and reruns
     * pullBrowser, which re-checks consent and liveness itself.
     */
    private static final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            PushLog.debug("BrowserUtil", "bindWithAdx binderDied!!!");
            pullBrowser();
        }
    };

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unknow";
    }

    /**
     * The work runs on PushExecutor, not on the caller's thread, and the caller gets no result
     * back.
     */
    public static void pullBrowser() {
        PushExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Without consent, nothing is probed or started.
                if(!isPrivacyAccepted()) {
                    PushLog.debug("BrowserUtil", "pullBrowserX: BLOCKED");
                    return;
                }
                IBinder adxBinder = RePlugin.getGlobalBinder(ReMessenger.wrapBinderName("adx"));
                // pingBinder confirms the remote side still answers, because a non-null binder can
                // belong to a dead process.
                boolean isAdxAlive = adxBinder != null && adxBinder.pingBinder();

                if (compareVersion(getAppVersionName(RePlugin.getHostContext()), "10.0.0.0") > 0) {
                    PushLog.debug("BrowserUtil", "pullBrowserX: isAdxAlive is " + isAdxAlive);
                    if (isAdxAlive) {
                        PushLog.debug("BrowserUtil", "pullBrowserX: AdxServer is Alive");
                        return;
                    } else {
                        try {
                            Context context = RePlugin.getHostContext();
                            // The service is addressed by class name inside the host's own
                            // package, using the host context.
                            context.startService(new Intent().setClassName(context.getPackageName(), "com.qihoo.browser.browser.download.DownloadService"));
                            DottingBridge.reportEvent("push_alive_browser");
                            PushLog.debug("BrowserUtil", "doStartHost FINISH!");
                        } catch (Throwable th) {
                            th.printStackTrace();
                        }
                        return;
                    }
                }
                // On older hosts, starting is skipped only if both the adx and browserx binders
                // answer.
                IBinder browserxBinder = RePlugin.getGlobalBinder(ReMessenger.wrapBinderName("browserx"));
                boolean isBxAlive = browserxBinder != null
                        && browserxBinder.pingBinder();
                PushLog.debug("BrowserUtil", "pullBrowserX: isAdxAlive is " + isAdxAlive
                        + ", isBxAlive is " + isBxAlive);
                if (isAdxAlive && isBxAlive) {
                    PushLog.debug("BrowserUtil", "pullBrowserX: AdxServer is Alive");
                    return;
                }
                try {
                    // The component names the plugin "browserx" rather than the host package, and
                    // it is started from the plugin context.
                    Context context = RePlugin.getPluginContext();
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("browserx", "com.qihoo.browser.browser.download.DownloadService"));
                    context.startService(intent);
                    PushLog.debug("BrowserUtil", "doStartBrowserx FINISH!");
                    DottingBridge.reportEvent("push_alive_browser");
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        });
    }

    /** Compares the numbers of two version names part by part; a prefix such as "v" is left out. */
    private static int compareVersion(String version, String other) {
        String[] a = version.replaceFirst("^\\D+", "").split("\\D+");
        String[] b = other.split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    /**
     * Consent is any one of three things: the channel flag that blocks the dialog, a non-empty
     * stored agreement string, or the stored agree boolean. Any Throwable while reading them
     * counts as accepted.
     */
    private static boolean isPrivacyAccepted() {
        try {
            return Common.getHost().channelDemand.blockPrivacyDialog()
                    || !TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(RePlugin.getHostContext()).getString("show_user_agreement_new_6xx", null))
                    || PreferenceManager.getDefaultSharedPreferences(RePlugin.getHostContext()).getBoolean("pref_is_agree_privacy_statement", false);
        } catch (Throwable th) {
            PushLog.debug("BrowserUtil", "loadable " + th);
            return true;
        }
    }
}
