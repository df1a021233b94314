package pushx;

import android.content.pm.PackageInfo;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo360.replugin.RePlugin;

public class MessengerInitializer {
    public static String TAG = "QDas";
    public volatile StatsClient messenger = null;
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
        if (TextUtils.isEmpty(pluginAppKey)) {
            return this;
        } else if (this.messenger != null) {
            return this;
        } else {
            synchronized (MessengerInitializer.class) {
                if (this.messenger != null) {
                    return this;
                } else {
                    try {
                        PackageInfo pi = PluginEnv.getPackageInfo();
                        if (pi == null) {
                            return this;
                        }

                        String pn = PluginEnv.getPluginName();
                        String pkg = pi.packageName;
                        String pv = pi.versionName;
                        String pvi = String.valueOf(pi.versionCode);
                        String pc = HostDelegate.getInstance().getChannel();
                        String hc = TextUtils.isEmpty(pc) ? "ch0" : pc;
                        StatsCallback m = new StatsCallback() {
                        };
                        if (debug) {
                            Log.d(TAG, String.format("%s(%s, %s, %s): channel = %s, pluginAppKey = %s, hostAppKey = %s", new Object[]{pn, pkg, pv, pvi, hc, pluginAppKey, hostAppKey}));
                        }
                        this.messenger = new StatsClient(RePlugin.getPluginContext(), pluginAppKey, hostAppKey, hc, pkg, pn, pv, pvi, m, this.debug, debug);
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
