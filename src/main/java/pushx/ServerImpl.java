/*
 * Hosts local service objects behind one binder channel: serve records a service under a module id
 * and, until registration succeeds, registers the channel's binder with the registry. Each
 * incoming request is routed by its module id to the recorded service and run through the
 * CallHandler; an unknown id arrives as a null target.
 */
package pushx;

import android.util.Log;

import com.qihoo.messenger.ChannelRegistry;
import com.qihoo.messenger.Messenger;
import com.qihoo.messenger.Server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServerImpl implements Server {

    private final CallHandler handler;

    private final ChannelRegistry registry;

    private final Channel channel;

    private final Map<Object, Object> services = new ConcurrentHashMap<>();

    private volatile boolean started;

    public ServerImpl(CallHandler handler, ChannelRegistry registry) {
        this.handler = handler;
        this.registry = registry;
        this.channel = new Channel.ChannelStub() {
            @Override
            public final Response dispatch(Request request) {
                if(Messenger.S_DEBUG) {
                    Log.d("Messenger", "channelServer.call: Request = " + request);
                }

                Object target = services.get(request.module);

                return ServerImpl.this.handler.call(target, request);
            }

        };
    }

    @Override
    public final Server serve(Object service) {
        // The module id defaults to the service's runtime class name.
        return serve(service.getClass().getName(), service);
    }

    @Override
    public final Server serve(String moduleId, Object service) {
        services.put(moduleId, service);

        if(started) {
            return this;
        }

        // Registration happens under a lock on Messenger.class; if registry.set returns false,
        // started stays false and the next serve tries again.
        synchronized (Messenger.class) {
            if(!started) {
                started = registry.set(channel.asBinder());
            }
        }

        return this;
    }

    @Override
    public final void release() {
        // Only forgets services; the binder stays registered, so later requests reach the handler
        // with a null target.
        services.clear();
    }
}
