/*
 * Creates dynamic proxies over a binder. Each call on a returned proxy goes to a RequestHandler,
 * together with the channel built from the binder, the proxy's class name, the method and its
 * arguments. create builds the channel once and ties one handler instance to the proxy.
 */
package pushx;

import android.os.IBinder;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ChannelProxy implements InvocationHandler {


    private final RequestHandler invoker;

    private final IChannel channel;

    private ChannelProxy(RequestHandler invoker, IChannel channel) {
        this.invoker = invoker;
        this.channel = channel;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        // The name passed is that of the generated proxy class, not of any interface listed in
        // classes.
        return invoker.invoke(channel, proxy.getClass().getName(), method, args);
    }

    public static <T> T create(RequestHandler invoker, IBinder binder, Class<?>... classes) {
        final IChannel channel = IChannel.Stub.asInterface(binder);
        final ClassLoader loader = ChannelProxy.class.getClassLoader();
        final ChannelProxy proxy = new ChannelProxy(invoker, channel);
        // T is not checked against classes, so a mismatched T only fails with ClassCastException
        // where the caller assigns the result.
        return (T) Proxy.newProxyInstance(loader, classes, proxy);
    }

}
