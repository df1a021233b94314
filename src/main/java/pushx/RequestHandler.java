/*
 * Two hooks: invoke a method over a channel, then wrap its result into a Response.
 */
package pushx;

import java.lang.reflect.Method;

public interface RequestHandler {
    Object invoke(IChannel channel, String name, Method method, Object[] args);

    Response wrap(Object result, Request request);
}
