package pushx;

/**
 * Sends one news-SDK stats report, a GET of its address, and logs the answer. It has no anonymous
 * classes: StatsReporter$1 is its runnable.
 */
public final class StatsReporter implements ImageCallback {
    private static final String TAG = "StatsReporter";
    private final String url;

    public StatsReporter(String url) {
        this.url = url;
    }

    public void send() {
        HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder();
        builder.url = url;
        builder.config = DottingConfig.DEFAULT;
        builder.callback = this;
        new HttpExecutor(builder).execute(HttpClientHolder.getInstance().client);
    }

    @Override
    public void onSuccess(Object data) {
        PushLog.d(TAG, "stats sent: " + url);
    }

    @Override
    public void onFailure(int errorCode, String errMsg) {
        PushLog.w(TAG, "stats failed: " + errorCode + " " + errMsg + " " + url);
    }
}
