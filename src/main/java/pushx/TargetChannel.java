/*
 * Serves incoming binder requests: each Request goes, with the target object, to
 * RequestHandler.wrap, and its Response returns to the caller. A do-nothing stub of the same
 * interface supplies the descriptor used to test whether an object is a binder for this channel
 * interface.
 */
package pushx;

import android.os.IBinder;
import android.util.Log;

import com.qihoo.messenger.Messenger;

public class TargetChannel extends IChannel.Stub {

    /**
     * Used only for its interface descriptor, and its request always returns null.
     */
    private static final IChannel.Stub NULL_CHANNEL = new IChannel.Stub() {
        @Override
        public final Response request(Request request) {
            return null;
        }
    };

    private final RequestHandler invoker;

    private final Object target;

    public TargetChannel(RequestHandler invoker, Object target) {
        this.invoker = invoker;
        this.target = target;
    }

    @Override
    public final Response request(Request request) {

        // Verbose logging runs only when Messenger.S_DEBUG is set.
        if (Messenger.S_DEBUG) {
            Log.v("Messenger", ">>>> " + TargetChannel.class.getSimpleName() + ", " + request);
        }

        return invoker.wrap(target, request);

    }



    /**
     * Returns false for null or non-IBinder values. It also returns false when reading the
     * descriptor throws, such as for a dead remote binder, or when the descriptor differs or is
     * null.
     */
    public static boolean isChannelBinder(Object binder) {
        boolean isChannel = false;
        if (binder instanceof IBinder) {
            try {
                isChannel = NULL_CHANNEL.getInterfaceDescriptor().equals(((IBinder) binder).getInterfaceDescriptor());
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        return isChannel;
    }

}
