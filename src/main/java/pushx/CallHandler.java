package pushx;

import java.lang.reflect.Method;

/**
 * Turns client-side method invocations into requests and runs incoming requests on their targets.
 */
public interface CallHandler {

    /**
     *
     * @param channel the communication channel
     * @param module the module the call is addressed to
     * @param method the method to call
     * @param args the arguments of the invocation
     * @return the result of method invocation.
     */
    Object invoke(Channel channel, String module, Method method, Object[] args);

    /**
     * @param target the target object to call
     * @param request the request to run
     * @return the response
     */
    Response call(Object target, Request request);

}
