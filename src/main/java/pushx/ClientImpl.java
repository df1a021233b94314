/*
 * Hands out dynamic proxies for remote interfaces: every proxied call looks up the current binder
 * in the registry, wraps it as a channel and passes it, the module id and the call to the
 * CallHandler. Because the binder is fetched on each call, a binder set in the registry later is
 * used by calls made after that.
 */
package pushx;

import android.util.Log;

import com.qihoo.messenger.ChannelRegistry;
import com.qihoo.messenger.Client;
import com.qihoo.messenger.Messenger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class ClientImpl implements Client {

    final CallHandler handler;

    final ChannelRegistry registry;

    public ClientImpl(CallHandler handler, ChannelRegistry registry) {
        this.handler = handler;
        this.registry = registry;
    }

    @Override
    public final <T> T of(final Class<T> type) {
        // The module id defaults to the interface's fully qualified name.
        return of(type.getName(), type);
    }

    @Override
    public final <T> T of(final String moduleId, final Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {

                if(Messenger.S_DEBUG) {
                    Log.v("Messenger", "invoke: " + method);
                }

                // Answered locally with the interface name, so printing the proxy makes no remote
                // call.
                if("toString".equals(method.getName())) {
                    return type.getName();
                }

                if("getClass".equals(method.getName())) {
                    return type;
                }

                Channel channel = Channel.ChannelStub.asInterface(registry.get());

                return handler.invoke(channel, moduleId, method, args);
            }
        });
    }

    @Override
    public final void release() {
        // Nothing to release.
    }
}
