/*
 * Wraps a local object as a binder channel: each incoming request is logged when debugging is on
 * and handed with that object to the CallHandler, whose response goes back to the caller. The
 * static check recognizes binders of this channel protocol by comparing interface descriptors.
 */
package pushx;

import android.os.IBinder;
import android.util.Log;

import com.qihoo.messenger.Messenger;

/**
 * Binder channel that hands incoming requests for a local target object to a {@link CallHandler}.
 */
public class ChannelImpl extends Channel.ChannelStub {

    /**
     * Only its interface descriptor is used, as the reference value in isChannelBinder.
     */
    private static final Channel.ChannelStub NULL_CHANNEL = new Channel.ChannelStub() {
        @Override
        public final Response dispatch(Request request) {
            return null;
        }
    };

    private final CallHandler handler;

    private final Object target;

    public ChannelImpl(CallHandler handler, Object target) {
        this.handler = handler;
        this.target = target;
    }

    @Override
    public final Response dispatch(Request request) {
        if(Messenger.S_DEBUG) {
            Log.v("Messenger", ">>>> " + ChannelImpl.class.getSimpleName() + ", " + request);
        }
        return handler.call(target, request);
    }

    public static boolean isChannelBinder(Object in) {
        if(!(in instanceof IBinder)) {
            return false;
        }
        try {
            return NULL_CHANNEL.getInterfaceDescriptor().equals(((IBinder) in).getInterfaceDescriptor());
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

}
