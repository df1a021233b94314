/*
 * Reflection helpers for finding a method through interfaces and superclasses, turning type-name
 * strings back into classes, reading @ParamName names, and reaching static fields and methods of
 * classes from a given loader. findMethod and toClasses together let a receiver locate a method
 * from the name and parameter list carried in a request.
 */
package pushx;

import android.text.TextUtils;
import android.util.Log;

import com.qihoo.messenger.Messenger;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public class ReflectUtils {

    /**
     * At each class level it searches the interfaces first, depth first, then the class's own
     * declared methods, then moves to the superclass, stopping at Object or null; the first match
     * is made accessible and returned, and an empty name or no match gives null.
     */
    public static Method findMethod(Class klass, String methodName, Class... argTypes) {
        for(; klass != null && klass != Object.class; ) {
            if(TextUtils.isEmpty(methodName)) {
                break;
            }

            Class[] ifaces = klass.getInterfaces();
            for(Class iface : ifaces) {
                Method method = findMethod(iface, methodName, argTypes);
                if(method != null) {
                    return method;
                }
            }
            try {

                if(Messenger.S_DEBUG) {
                    Log.d("Messenger", "Utils.methodOf: " + klass + "." + methodName + "(" + Arrays.toString(argTypes) + "), " + Arrays.toString(klass.getDeclaredMethods()));
                }

                // A null argTypes, as toClasses returns for no parameters, is treated like an
                // empty array and matches a no-arg method.
                Method method = klass.getDeclaredMethod(methodName, argTypes);
                method.setAccessible(true);

                return method;
            }
            catch (NoSuchMethodException e) {
            }

            klass = klass.getSuperclass();
        }

        return null;
    }

    /**
     * Loader toClasses uses for non-primitive names; being public and static, assigning it changes
     * those lookups everywhere.
     */
    public static ClassLoader classLoader = ReflectUtils.class.getClassLoader();

    /**
     * Maps the eight primitive keywords to their classes and loads other names with Class.forName,
     * initializing them; null or empty input gives null. If a name cannot be loaded, the trace is
     * printed and the array comes back with that entry and all later ones null.
     */
    public static Class[] toClasses(String[] type) {
        if(type == null || type.length == 0) {
            return null;
        }

        Class[] classes = new Class[type.length];

        try {
            for(int i = 0; i < classes.length; ++i) {
                classes[i] = "boolean".equals(type[i])? boolean.class :
                        ("byte".equals(type[i])? byte.class :
                                ("char".equals(type[i])? char.class :
                                        ("double".equals(type[i])? double.class :
                                                ("float".equals(type[i])? float.class :
                                                        ("int".equals(type[i])? int.class :
                                                                ("long".equals(type[i])? long.class :
                                                                        ("short".equals(type[i])? short.class : null)))))));

                if (classes[i] == null) {
                    classes[i] = Class.forName(type[i], true, classLoader);
                }
            }
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return classes;
    }


    public static String[] parameterNames(Method method) {
        Annotation[][] annotations = method.getParameterAnnotations();

        String[] paramNames = new String[annotations.length];
        for(int i = 0; i < paramNames.length; ++i) {
            for(Annotation annotation : annotations[i]) {
                if(annotation instanceof ParamName) {
                    paramNames[i] = ((ParamName) annotation).value();
                    break;
                }
            }
        }
        return paramNames;
    }

    /** Value of the static field of the class loaded by cl, or null when it cannot be read. */
    public static Object getStaticField(ClassLoader cl, String className, String fieldName) {
        try {
            Field field = Class.forName(className, true, cl).getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(null);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Calls the static method with as many parameters as args; null when it cannot be called. */
    public static Object invokeStaticMethod(ClassLoader cl, String className, String methodName, Object[] args) {
        try {
            // The first declared method with matching name and parameter count wins, with no check
            // of argument types.
            for (Method method : Class.forName(className, true, cl).getDeclaredMethods()) {
                if (method.getName().equals(methodName) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
