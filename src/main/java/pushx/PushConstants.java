/*
 * Holds a single constant, a log tag for push service messages.
 */
package pushx;

public final class PushConstants {
    public static final String TAG = "PushService";
}
