/*
 * Builds a proxy over a channel binder whose every method call, toString included, goes to the
 * CallHandler with the proxy's runtime class name as the module.
 */
package pushx;

import android.os.IBinder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ProxyHandler implements InvocationHandler {

    public static <T> T newProxy(CallHandler handler, IBinder binder, Class<?>... interfaces) {
        Channel channel = Channel.ChannelStub.asInterface(binder);
        // The proxy class is defined in ProxyHandler's class loader, so the given interfaces must
        // be visible to it.
        return (T) Proxy.newProxyInstance(ProxyHandler.class.getClassLoader(), interfaces, new ProxyHandler(handler, channel));
    }

    private final CallHandler handler;

    private final Channel channel;

    private ProxyHandler(CallHandler handler, Channel channel) {
        this.handler = handler;
        this.channel = channel;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        return handler.invoke(channel, proxy.getClass().getName(), method, args);
    }

}
