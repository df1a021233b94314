/*
 * Builds a MessengerMethod from a reflected Method: signature, return type, parameter types and
 * @ParamName names are gathered into a builder, checked, then passed to the constructor.
 * defaultValues is never set here, so every built method has null defaults.
 */
package pushx;

import android.text.TextUtils;

import com.qihoo.messenger.MessengerMethodFactory;

import java.lang.reflect.Method;

public final class DefaultMethodFactory implements MessengerMethodFactory {

    @Override
    public final MessengerMethod build(Method method) {
        // Same format the dispatcher uses as its cache key, so both sides look the method up under
        // one string.
        String signature = MessengerMethod.signatureOf(method);
        // Entries stay null for parameters without @ParamName.
        String[] paramNames =  ReflectUtils.parameterNames(method);

        MessengerMethod.MethodBuilder builder = new MessengerMethod.MethodBuilder();
        builder.owner = method.getDeclaringClass();
        builder.name = method.getName();
        builder.method = method;

        builder.signature = signature;
        builder.returnType= method.getReturnType();

        builder.parameterNames = paramNames;
        builder.parameterTypes = method.getParameterTypes();

        if(builder.owner == null) {
            throw new IllegalArgumentException("owner must not be null");
        }

        if(TextUtils.isEmpty(builder.name)) {
            throw new IllegalArgumentException("name must not be NULL/EMPTY");
        }

        if(builder.method == null) {
            throw new IllegalArgumentException("method must not be null");
        }

        return new MessengerMethod(builder.owner, builder.name, builder.method, builder.returnType, builder.signature,
                builder.parameterTypes, builder.parameterNames, builder.defaultValues);
    }



}
