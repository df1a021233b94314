/*
 * Lazily wraps the "local_host_manager" global binder as a HostManager singleton and queries it
 * for a version code keyed by this plugin's package name.
 */
package pushx;

import android.os.RemoteException;

import com.qihoo360.replugin.RePlugin;

public class HostManagerClient {
    private HostManager manager = null;
    private static HostManagerClient instance = null;

    private HostManagerClient(HostManager manager) {
        this.manager = manager;
    }

    public static HostManagerClient getInstance() {
        if (null != instance) {
            return instance;
        } else {
            synchronized (HostManagerClient.class) {
                if (null != instance) {
                    return instance;
                }
                HostManager manager = HostManager.Stub.asInterface(RePlugin.getGlobalBinder("local_host_manager"));
                // Nothing is cached when the binder is unavailable, so callers get null and a
                // later call tries again.
                if (manager == null) {
                    return null;
                }
                return (instance = new HostManagerClient(manager));
            }
        }
    }

    public int getState(int messageType) {
        try {
            if (null != this.manager) {
                return this.manager.getVersionCode(messageType, PluginEnv.getPluginPackageName());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Reached when there is no manager or the remote call fails, so callers cannot tell these
        // cases from a real 0.
        return 0;
    }
}
