package pushx;

/**
 * One news-SDK stats record: network class, action and scene of a push.
 */
public final class PushStats {
    public final String net;
    public final String action;
    public final String scene;
    public final NewsPushData push;

    public PushStats(String net, String action, String scene, NewsPushData push) {
        this.net = net;
        this.action = action;
        this.scene = scene;
        this.push = push;
    }
}
