/*
 * Creates, at most once per process, a StatsClient for the current plugin, using its package
 * details and the host channel. init uses double-checked locking on the volatile statsClient: once
 * a client exists, later calls return at once without locking. Each path that ends without a
 * client leaves statsClient null, so a later init call can try again.
 */
package pushx;

import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo360.replugin.RePlugin;

public class MessengerInitializer {
    public static String TAG = "QDas";
    public volatile StatsClient statsClient = null;
    public boolean debug = false;

    MessengerInitializer(byte marker) {
        this();
    }

    private MessengerInitializer() {
    }

    public static MessengerInitializer getInstance() {
        return Holder.INSTANCE;
    }

    public final MessengerInitializer init(String hostAppKey, String pluginAppKey, boolean debug) {
        // An empty plugin key skips setup and leaves statsClient null.
        if (TextUtils.isEmpty(pluginAppKey)) {
            return this;
        } else if (this.statsClient != null) {
            return this;
        } else {
            synchronized (MessengerInitializer.class) {
                if (this.statsClient != null) {
                    return this;
                } else {
                    try {
                        PackageInfo pi = PluginEnv.getPackageInfo();
                        // Without package info no client is built; a later init call retries.
                        if (pi == null) {
                            return this;
                        }

                        String pluginName = PluginEnv.getPluginName();
                        String pkg = pi.packageName;
                        String versionName = pi.versionName;
                        String versionCode = String.valueOf(pi.versionCode);
                        String hostChannel = HostDelegate.getInstance().getChannel();
                        // An empty host channel falls back to "ch0".
                        String channel = TextUtils.isEmpty(hostChannel) ? "ch0" : hostChannel;
                        StatsCallback callback = new StatsCallback() {
                        };
                        // The debug parameter hides the field of the same name: logging follows
                        // the argument, and the field and the argument are both passed to
                        // StatsClient.
                        if (debug) {
                            Log.d(TAG, String.format("%s(%s, %s, %s): channel = %s, pluginAppKey = %s, hostAppKey = %s", pluginName, pkg, versionName, versionCode, channel, pluginAppKey, hostAppKey));
                        }
                        // Any exception here is caught below before the assignment, so statsClient
                        // stays null and init can be retried.
                        this.statsClient = new StatsClient(RePlugin.getPluginContext(), pluginAppKey, hostAppKey, channel, pkg, pluginName, versionName, versionCode, callback, this.debug, debug);
                    } catch (Exception e) {
                    }

                    return this;
                }
            }
        }
    }

    static final class Holder {
        private static final MessengerInitializer INSTANCE = new MessengerInitializer((byte)0);
    }
}
