/*
 * Reads push records from the server connection on a background thread and hands each non-empty
 * batch to a callback. asynStartLoop marks the client running and starts a ReadLoop, which keeps
 * reading packets and sleeping the connection's interval between reads. The loop stops when the
 * owner changes runTime, or when an exception sets running back to false and is passed to onError.
 */
package pushx;

import android.content.Context;

import java.util.List;

public final class PushMessageClient implements PushCallback {
    public Boolean running;
    public Integer runTime;
    private Integer interval;
    public PushConnection connection;
    private Context context;
    private String user;
    public Thread thread;
    public boolean connecting;

    private PushMessageClient(final Context context, final String user) {
        this.user = user;
        this.running = Boolean.FALSE;
        this.runTime = 0;
        this.interval = 300;
        // The 300 becomes the connection's interval, which awaitNext sleeps in milliseconds after
        // each read.
        this.connection = new PushConnection(this.user, this.interval);
        this.context = context;
    }

    public PushMessageClient(final Context context, final String user, final byte flag) {
        this(context, user);
        // Apart from this retry count of 3, the connection matches the one the private constructor
        // makes.
        this.connection.retryCount = 3;
    }

    /** Starts the read loop on its own thread; batches and the error that ends it go to callback. */
    public final void asynStartLoop(final PushCallback callback) {
        this.running = Boolean.TRUE;
        this.thread = new Thread(new ReadLoop(this, callback), "push-read");
        this.thread.start();
    }

    @Override
    public final void onRecords(final List<PushRecord> records) {
    }

    @Override
    public final void onError(final Throwable error) {
    }

    private static final class ReadLoop implements Runnable {
        final PushMessageClient client;
        private final PushCallback callback;

        public ReadLoop(final PushMessageClient client, final PushCallback callback) {
            this.client = client;
            this.callback = callback;
        }

        @Override
        public final void run() {
            // Snapshot of runTime; a new value makes the loop exit once its current read and wait
            // are done.
            int currentRunTime = this.client.runTime;
            LogUtils.info("PushMessengerSDK", "Thread currentRunTime=" + this.client.runTime);

            try {
                // keeps reading until runTime is changed by the owner
                while (currentRunTime == this.client.runTime) {
                    LogUtils.info("PushMessengerSDK", "Thread run loop");
                    // readPacket blocks on the socket, and an IOException from it ends the loop
                    // through the catch below.
                    final List<PushRecord> records = this.client.connection.readPacket().records;
                    if (records.isEmpty()) {
                        this.client.connection.awaitNext();
                        LogUtils.info("PushMessengerSDK", "asynStartLoop  have empty data callback~！");
                    } else {
                        LogUtils.info("PushMessengerSDK", "asynStartLoop " + records.get(0).getText());
                        this.callback.onRecords(records);
                        this.client.connection.awaitNext();
                    }
                }
            } catch (Exception e) {
                // Any exception here, including an interrupted awaitNext, leaves the client marked
                // not running before onError is called.
                this.client.running = Boolean.FALSE;
                this.callback.onError(e);
            }
        }
    }
}
