package pushx;

import java.util.List;

/**
 * Read loop for a client. Each non-empty batch is passed to the callback.
 */
public final class PushClient2$1 implements Runnable {
	final PushClient2 client;
	private final PushCallback callback;

	public PushClient2$1(final PushClient2 client, final PushCallback callback) {
		this.client = client;
		this.callback = callback;
	}

	@Override
	public final void run() {
        // The run time is captured at start. Changing client.runTime from elsewhere ends the loop
        // after the current iteration.
        int currentRunTime = this.client.runTime;
        LogUtils.info("PushMessengerSDK", "Thread currentRunTime=" + this.client.runTime);

        try {
            // keeps reading until runTime is changed by the owner
            while (currentRunTime == this.client.runTime) {
                LogUtils.info("PushMessengerSDK", "Thread run loop");
                final List<PushRecord> records = this.client.buffer.readPacket().records;
                if (records.isEmpty()) {
                    // Empty packets are not passed to the callback; the loop just waits for the
                    // next one.
                    this.client.buffer.awaitNext();
                    LogUtils.info("PushMessengerSDK", "asynStartLoop  have empty data callback~！");
                } else {
                    LogUtils.info("PushMessengerSDK", "asynStartLoop " + records.get(0).getText());
                    this.callback.onRecords(records);
                    this.client.buffer.awaitNext();
                }
            }
        } catch (Exception e) {
            this.client.running = Boolean.FALSE;
            this.callback.onError((Throwable)e);
        }
    }
}
