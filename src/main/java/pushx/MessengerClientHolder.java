/*
 * Holds one process-wide Client, created when the nested Holder class is first loaded, by asking a
 * new ReMessenger for a client bound to the host plugin name.
 */
package pushx;

import com.qihoo.messenger.Client;
import com.qihoo.messenger.replugin.ReMessenger;

public final class MessengerClientHolder {
    public Client client;

    MessengerClientHolder(byte marker) {
        this();
    }

    private MessengerClientHolder() {
        this.client = (new ReMessenger()).asClient(ReMessenger.getHostPluginName());
    }

    public static final class Holder {
        private static MessengerClientHolder INSTANCE = new MessengerClientHolder((byte)0);

        public static MessengerClientHolder getInstance() {
            return INSTANCE;
        }
    }
}
