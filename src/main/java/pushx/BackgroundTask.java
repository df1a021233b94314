/*
 * Each execute call starts a new thread named push-task, so tasks run in parallel with no queue.
 * The result, null included, reaches onPostExecute through a Handler on the main looper.
 */
package pushx;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground off the main thread, then hands its result to onPostExecute on the main thread.
 */
public abstract class BackgroundTask {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected abstract Object doInBackground(Object... params);

    protected void onPostExecute(Object result) {
    }

    public final void execute(final Object... params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An exception thrown here ends the thread, and onPostExecute is then never
                // called.
                final Object result = doInBackground(params);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        }, "push-task").start();
    }
}
