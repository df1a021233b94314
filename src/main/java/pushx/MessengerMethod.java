/*
 * Immutable description of a remotely callable method, built by a MessengerMethodFactory and
 * cached by the dispatcher under its signature string. The static signatureOf produces that
 * string, and MethodBuilder is a plain holder a factory fills before calling the constructor.
 */
package pushx;

import android.support.annotation.NonNull;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

public final class MessengerMethod {

    private final Class owner;

    public final String name;

    public final Method method;

    public final String signature;

    public final Class returnType;

    @NonNull
    public final Class[] parameterTypes;

    private final String[] parameterNames;

    private final Map<String, Object> defaultValues;

    /**
     * A null signature is derived from method and null parameterTypes become an empty array, so
     * parameterTypes is never null afterwards; the other arguments are stored as given.
     */
    public MessengerMethod(Class owner, String name, Method method, Class returnType, String signature, Class[] parameterTypes,
               String[] parameterNames, Map<String, Object> defaultValues) {
        if(signature == null) {
            signature = signatureOf(method);
        }

        if(parameterTypes == null) {
            parameterTypes = new Class[0];
        }

        this.owner = owner;
        this.name = name;
        this.method = method;

        this.signature = signature;
        this.returnType = returnType;

        this.parameterTypes = parameterTypes;
        this.parameterNames = parameterNames;

        this.defaultValues = defaultValues;
    }

    @Override
    public final String toString() {
        return "MessengerMethod{" +
                "owner=" + owner +
                ", method=" + method +
                ", signature='" + signature + '\'' +
                ", parameterNames=" + Arrays.toString(parameterNames) +
                ", defaultValues=" + defaultValues +
                '}';
    }

    /**
     * Joins return type name, method name and bracketed comma-separated parameter type names with
     * slashes: String greet(String, int) gives "java.lang.String/greet/[java.lang.String,int]" and
     * void ping() gives "void/ping/[]". The dispatcher parses the text after the last slash back
     * into parameter types.
     */
    public static String signatureOf(Method method) {
        StringBuilder types = new StringBuilder();

        Class[] argTypes = method.getParameterTypes();
        types.append("[");

        int len = argTypes.length;
        for(int i = 0; i < len; ++i) {
            Class arg = argTypes[i];

            if(i != 0) {
                types.append(",");
            }

            types.append(arg.getName());
        }
        types.append("]");

        return String.format("%s/%s/%s", method.getReturnType().getName(), method.getName(), types);

    }

    public static final class MethodBuilder {

        public Class owner;

        public String name;

        public Method method;

        public Class returnType;

        public String signature;

        public Class[] parameterTypes;

        public String[] parameterNames;

        public Map<String, Object> defaultValues;

    }

}
