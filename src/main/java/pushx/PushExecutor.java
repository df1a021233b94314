package pushx;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Runs the plug-in's background work in order on one worker thread. The thread has a looper, so
 * the work may create handlers and views (the heads-up banner).
 */
public final class PushExecutor {
    private static Handler handler;

    public static synchronized void execute(Runnable task) {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("push-worker");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        handler.post(task);
    }
}
