/*
 * Keeps one shared monitor whose receiver, on each connectivity broadcast, looks up the active
 * network and passes its type to every listener in the list.
 */
package pushx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives connectivity changes and tells each listener the new network type.
 */
public final class NetworkChangeMonitor {
    public static NetworkChangeMonitor instance;
    public Context context;
    public boolean registered;
    public final List<NetworkChangeListener> listeners = new ArrayList<>();

    public final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A network that exists but is not connected counts as none and gives -1; otherwise
            // the listeners get its type, for example ConnectivityManager.TYPE_WIFI.
            int state = info != null && info.isConnected() ? info.getType() : -1;
            // Iterates over a copy so a listener can add or remove listeners during the callback
            // without a ConcurrentModificationException.
            for (NetworkChangeListener listener : new ArrayList<>(listeners)) {
                listener.onNetworkChanged(state);
            }
        }
    };

    public static synchronized NetworkChangeMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkChangeMonitor();
        }
        return instance;
    }
}
