/*
 * Starts the host browser's download service when privacy consent allows it and the "adx" global
 * binder is missing or unresponsive. The work runs in a Runnable given to TaskRunner, and the
 * death recipient reruns it when a linked binder dies.
 */
package pushx;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.qihoo.browser.Common;
import com.qihoo.messenger.replugin.ReMessenger;
import com.qihoo360.replugin.RePlugin;

public final class BrowserPuller {

    public static void pullBrowser() {
        TaskRunner.execute(new Runnable() {
            @Override
            public final void run() {
                if (!isLoadable()) {
                    Logger.d("BrowserUtil", "pullBrowserX: BLOCKED");
                    return;
                }
                IBinder binder = RePlugin.getGlobalBinder(ReMessenger.wrapBinderName("adx"));
                // A null binder and a failed ping both count as dead, so only a live binder skips
                // the start.
                boolean isAdxAlive = binder != null && binder.pingBinder();
                Logger.d("BrowserUtil", "pullBrowserX: isAdxAlive is " + isAdxAlive);
                if (isAdxAlive) {
                    Logger.d("BrowserUtil", "pullBrowserX: AdxServer is Alive");
                    return;
                }
                // Failures starting the service are printed and swallowed.
                try {
                    Context host = RePlugin.getHostContext();
                    Intent intent = new Intent().setClassName(host.getPackageName(), "com.qihoo.browser.browser.download.DownloadService");
                    host.startService(intent);
                    Logger.d("BrowserUtil", "doStart FINISH!");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reruns the full pull path, consent check included.
     */
    private static final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public final void binderDied() {
            Logger.d("BrowserUtil", "bindWithAdx binderDied!!!");
            BrowserPuller.pullBrowser();
        }
    };

    /**
     * Returns true when the channel blocks the privacy dialog, the agreement string is non-empty,
     * or the privacy flag is set. Any exception while reading them is logged and also yields true.
     */
    private static boolean isLoadable() {
        try {
            return Common.getHost().channelDemand.blockPrivacyDialog() ||
                    !TextUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(RePlugin.getHostContext()).
                            getString("show_user_agreement_new_6xx", null)) ||
                    PreferenceManager.getDefaultSharedPreferences(RePlugin.getHostContext()).
                    getBoolean("pref_is_agree_privacy_statement", false);
        } catch (Throwable e) {
            Logger.d("BrowserUtil", "loadable " + e);
        }
        return true;
    }
}
