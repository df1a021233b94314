package pushx;

import android.content.Context;

import java.util.List;

public final class PushClient2 implements PushCallback {
    public Boolean running;
    public Integer runTime;
    private Integer interval;
    public PushConnection buffer;
    private Context context;
    private String host;
    public Thread thread;
    public boolean connecting;

    private PushClient2(final Context context, final String host) {
        this.host = host;
        this.running = Boolean.FALSE;
        this.runTime = 0;
        this.interval = 300;
        // Connection is created with the default interval of 300.
        this.buffer = new PushConnection(this.host, this.interval);
        this.context = context;
    }

    /**
     * This constructor also sets the connection's retry count to 3.
     */
    public PushClient2(final Context context, final String host, final byte flag) {
        this(context, host);
        this.buffer.retryCount = 3;
    }

    /** Starts the read loop on its own thread; batches and the error that ends it go to callback. */
    public final void asynStartLoop(final PushCallback callback) {
        this.running = Boolean.TRUE;
        this.thread = new Thread(new PushClient2$1(this, callback), "push-read");
        this.thread.start();
    }

    @Override
    public final void onRecords(final List<PushRecord> records) {
    }

    @Override
    public final void onError(final Throwable error) {
    }
}
