package pushx;

public interface NetworkChangeListener {
    /** networkState is the ConnectivityManager type of the active network, -1 without one. */
    void onNetworkChanged(int networkState);
}
