/*
 * Keeps at most one LocalHttpServer per holder. Both methods lock the holder, so start only
 * creates a server when none exists, and stop followed by start creates a fresh one.
 */
package pushx;

public final class ServerHolder {
    private LocalHttpServer server;
    private PluginInfoProvider listener;

    public ServerHolder(PluginInfoProvider listener) {
        this.listener = listener;
    }

    public final synchronized void start() {
        if(this.server == null) {
            this.server = new LocalHttpServer(this.listener);
        }

    }

    public final synchronized void stop() {
        if(this.server != null) {
            this.server.stop();
            this.server = null;
        }

    }
}
