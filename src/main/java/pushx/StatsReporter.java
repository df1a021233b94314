package pushx;

/**
 * Sends one news-SDK stats report, a GET of its address, and logs the answer. SendTask runs the
 * send on a thread of its own.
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

    /**
     * Sends a StatsReporter's report on the thread that runs it.
     */
    static final class SendTask implements Runnable {
        private final StatsReporter reporter;

        SendTask(StatsReporter reporter) {
            this.reporter = reporter;
        }

        @Override
        public void run() {
            reporter.send();
        }
    }
}
