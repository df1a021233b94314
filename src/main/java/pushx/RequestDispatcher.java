/*
 * Handles both sides of a remote call. On the client, invoke encodes each argument, packs module,
 * method name and signature into a Request, dispatches it over the channel and decodes the
 * returned value; on the server, call resolves the target's method from the request, decodes
 * arguments, invokes it and encodes the result into a Response. Interface-typed values are wrapped
 * as ChannelImpl binders instead of being encoded, and arriving channel binders become proxies, so
 * callbacks run back through this same dispatcher. Resolved methods sit in a static cache keyed by
 * signature.
 */
package pushx;

import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.messenger.Messenger;
import com.qihoo.messenger.MessengerCodec;
import com.qihoo.messenger.MessengerMethodFactory;
import com.qihoo.messenger.annotation.Keep;
import com.qihoo.messenger.internal.DefaultMessengerCodec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Turns method invocations on the client side into requests (invoke)
 * and runs requests dispatched to the server side (call).
 */
public final class RequestDispatcher implements CallHandler {

    /**
     * Global switch; when false, checkInterfaces does nothing.
     */
    public static boolean enabled = true;

    /**
     * Shared by all dispatchers; the client computes keys with signatureOf and the server takes
     * them from requests, both in the same format.
     */
    private static final Map<String, MessengerMethod> cache = new ConcurrentHashMap<>();

    private final MessengerCodec codec;

    private final MessengerMethodFactory methodFactory;

    public RequestDispatcher(MessengerCodec codec, MessengerMethodFactory methodFactory) {
        this.codec = codec;
        this.methodFactory = methodFactory;
    }

    public static void checkInterfaces(Class definition, boolean strict) {
        if(null == definition || definition == Object.class || !enabled) {
            return;
        }

        if(strict) {
            if (definition.isInterface() && definition.getAnnotation(Keep.class) == null) {
                String message = "Interface must be kept by @com.qihoo.messenger.annotation.Keep!: " + definition;
                throw new MessengerException(message);
            }
        }

        Class[] ifaces = definition.getInterfaces();
        for(Class iface : ifaces) {
            checkInterfaces(iface, true);
        }
    }

    @Override
    public final Object invoke(Channel channel, String module, Method method, Object[] args) {
        MessengerMethod cachedMethod = cachedMethod(method, null);
        Class returnType = null;
        if(cachedMethod != null) {
            returnType = cachedMethod.returnType;
        }
        else if(method != null) {
            returnType = method.getReturnType();
        }

        try {
            int numArgs = args == null ? 0 : args.length;
            for (int i = 0; i < numArgs; ++i) {
                // Overwrites the caller's args array in place with the encoded values.
                args[i] = encodeArg(args[i], cachedMethod.parameterTypes[i]);
            }

            Request.RequestBuilder builder = Request.builder();
            builder.module = module;
            builder.method = cachedMethod.name;
            builder.signature = cachedMethod.signature;
            builder.args = args;

            Request request = new Request(builder.module, builder.method, builder.args, builder.signature);

            if(Messenger.S_DEBUG) {
                Log.d("Messenger", "onRequest: Request = " + request);
            }

            Response response = null;
            if(null != channel) {
                response = channel.dispatch(request);
            }

            if(Messenger.S_DEBUG) {
                Log.d("Messenger", "onRequest: Response = " + response + ", channel = " + channel);
            }

            // Only code 0 counts as success; any other code, or a null response as when channel is
            // null, decodes null to the declared return type.
            boolean success = response != null && response.code == 0;
            Object result = success? response.data.get("response:return") : null;
            result = decodeArg(result, cachedMethod.returnType);

            if(Messenger.S_DEBUG) {
                Log.d("Messenger", "onRequest: Result = " + result + " -> " + result);
            }

            return result;
        }
        catch (Exception e) {
            // With debugging on, a MessengerException is rethrown wrapped; otherwise failures fall
            // through to decoding null for returnType, which comes from the method itself when no
            // cached entry exists.
            if(Messenger.S_DEBUG && e instanceof MessengerException) {
                throw new RuntimeException(e);
            }
            e.printStackTrace();
        }

        return decode(null, returnType);
    }

    private Object encodeArg(Object arg, Class parameterType) {
        // encode/transform
        Object encoded;

        // Null values, non-interface types and types the codec excludes go through the codec; any
        // other interface value becomes a binder channel the receiver calls back into, after its
        // interfaces pass the @Keep check.
        if(arg == null || !parameterType.isInterface() || DefaultMessengerCodec.isExcluded(parameterType)) {
            encoded = encode(arg);
        }
        else {
            checkInterfaces(parameterType, true);
            encoded = new ChannelImpl(this, arg);
        }
        return encoded;
    }

    private Object decodeArg(Object arg, Class type) {
        // A binder with the channel descriptor becomes a proxy of type that sends calls back over
        // it; anything else goes to the codec.
        return ChannelImpl.isChannelBinder(arg)?
                ProxyHandler.newProxy(this, (IBinder)arg, type)
                : decode(arg, type);
    }

    @Override
    public final Response call(Object target, Request request) {
        // Codes: 1 no target for the module, 2 no matching method, 3 invocation failed, 0 success
        // with the result under "response:return".
        Response.ResponseBuilder builder = new Response.ResponseBuilder();

        if(target == null) {
            // channel not found
            builder.code = 1;
            builder.error = String.format("Channel: \"%s\" not found", request.module);
            return builder.build();
        }

        Class klass = target.getClass();

        MessengerMethod cachedMethod = methodOf(klass, request);
        Method method = cachedMethod != null? cachedMethod.method : null;

        if(null == method) {
            // method not found
            builder.code = 2;
            builder.error = String.format("Method: \"%s\" not found", request.method);
            return builder.build();
        }

        try {
            Object[] args = request.args;
            int numArgs = args == null ? 0 : args.length;
            for (int i = 0; i < numArgs; ++i) {
                args[i] = decodeArg(args[i], cachedMethod.parameterTypes[i]);
            }

            Object result = method.invoke(target, args);

            // Passing the result through encodeArg lets an interface-typed return value travel as
            // a channel.
            result = encodeArg(result, cachedMethod.returnType);

            Map<String, Object> data = new HashMap<>();
            data.put("response:return", result);

            builder.code = 0;
            builder.data = data;
        }
        catch (Exception e) {
            if(Messenger.S_DEBUG && e instanceof MessengerException) {
                throw new RuntimeException(e);
            }
            // invocation failed: a throwing target method arrives wrapped, so its own cause is reported
            builder.code = 3;
            builder.error = (e instanceof InvocationTargetException ? e.getCause() : e).getMessage();
        }

        return builder.build();
    }

    private MessengerMethod methodOf(Class klass, Request request) {
        if(request == null) {
            return null;
        }

        if(cache.containsKey(request.signature)) {
            return cache.get(request.signature);
        }

        String signature = request.signature;
        // Keeps the bracketed list after the last slash and blanks the brackets:
        // "void/ping/[java.lang.String,int]" yields java.lang.String and int, while "[]" trims to
        // empty and leaves paramTypes null.
        signature = signature.substring(signature.lastIndexOf("/") + 1).replace('[', ' ').replace(']', ' ');

        String[] paramTypes = null;
        if(!TextUtils.isEmpty(signature) && !TextUtils.isEmpty(signature.trim())) {
            paramTypes = signature.trim().split(",");
        }

        return cachedMethod(ReflectUtils.findMethod(klass, request.method, ReflectUtils.toClasses(paramTypes)), request.signature);
    }

    /**
     * Null method gives null; otherwise signature, computed from method when empty, is looked up
     * and on a miss the factory builds the entry and stores it. Concurrent misses may each build,
     * and the last put stays.
     */
    private MessengerMethod cachedMethod(Method method, String signature) {
        if(method == null) {
            return null;
        }

        if(TextUtils.isEmpty(signature)) {
            signature = MessengerMethod.signatureOf(method);
        }

        if(cache.containsKey(signature)) {
            return cache.get(signature);
        }

        MessengerMethod ret = methodFactory.build(method);

        cache.put(signature, ret);

        return ret;
    }

    private Object encode(Object obj) {
        Object result = codec.encode(obj);

        if(Messenger.S_DEBUG) {
            Log.d("Messenger", "encode: " + obj + " -> " + result);
        }

        return result;
    }

    private <T> T decode(Object obj, Class<T> type) {
        Object result = codec.decode(obj, type);

        if(Messenger.S_DEBUG) {
            Log.d("Messenger", "decode: " + obj + " -> " + result);
        }

        return (T) result;
    }

}
