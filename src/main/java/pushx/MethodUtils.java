/*
 * Reflection helpers that find a method by name and parameter types, turn type-name strings into
 * Class objects, and read parameter names from ParamName annotations. findMethodInHierarchy
 * searches interfaces before a class's own declared methods, then moves to the superclass.
 * toClasses loads names that are not primitive through the shared classLoader.
 */
package pushx;

import android.text.TextUtils;
import android.util.Log;

import com.qihoo.messenger.Messenger;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;

public class MethodUtils {
    /**
     * Used by toClasses for names that are not primitive; it is public and static, so replacing it
     * changes resolution for every caller.
     */
    public static ClassLoader classLoader = MethodUtils.class.getClassLoader();


    /**
     * At each level from receiver upward, interfaces are searched recursively before the class's
     * own declared methods, so a match in an interface wins. A found method is made accessible. An
     * empty name, or no match before reaching Object, returns null. Methods declared only on
     * Object are never found.
     */
    public static Method findMethodInHierarchy(Class<?> receiver, String methodName, Class... parameterTypes) {
        Class klass = receiver;

        Method result;
        // An interface's superclass is null, so recursion into an interface stops after its own
        // interfaces and declarations.
        while (klass != null && klass != Object.class && !TextUtils.isEmpty(methodName)) {
            Class[] interfaces = klass.getInterfaces();

            for (int i = 0; i < interfaces.length; ++i) {
                result = findMethodInHierarchy(interfaces[i], methodName, parameterTypes);
                if (result != null) {
                    return result;
                }
            }

            try {
                if (Messenger.S_DEBUG) {
                    Log.d("Messenger", "Utils.methodOf: " + klass + "." + methodName + "(" + Arrays.toString(parameterTypes) + "), " + Arrays.toString(klass.getDeclaredMethods()));
                }

                result = klass.getDeclaredMethod(methodName, parameterTypes);
                result.setAccessible(true);
                return result;
            } catch (NoSuchMethodException e) {
                klass = klass.getSuperclass();
                continue;
            }
        }

        return null;
    }

    public static Class[] toClasses(String[] parameterTypes) {
        if (parameterTypes != null && parameterTypes.length != 0) {
            Class[] classes = new Class[parameterTypes.length];

            try {
                for (int i = 0; i < classes.length; ++i) {
                    String name = parameterTypes[i];
                    // The eight primitive keywords map to their TYPE constants, so "int" gives
                    // int.class. Any other name, such as "java.lang.String", is loaded and
                    // initialized with Class.forName.
                    classes[i] = "boolean".equals(name) ? Boolean.TYPE : ("byte".equals(name) ? Byte.TYPE : ("char".equals(name) ? Character.TYPE : ("double".equals(name) ? Double.TYPE : ("float".equals(name) ? Float.TYPE : ("int".equals(name) ? Integer.TYPE : ("long".equals(name) ? Long.TYPE : ("short".equals(name) ? Short.TYPE : null)))))));
                    if (classes[i] == null) {
                        classes[i] = Class.forName(parameterTypes[i], true, classLoader);
                    }
                }
            } catch (ClassNotFoundException e) {
                // A name that cannot be loaded ends the loop. That slot and every later one stay
                // null, and the partly filled array is still returned.
                e.printStackTrace();
            }

            return classes;
        } else {
            // Null or empty input gives null, not an empty array.
            return null;
        }
    }


    /**
     * Returns one slot per parameter; a slot stays null when its parameter has no ParamName
     * annotation.
     */
    public static String[] getParameterNames(Method method) {
        Annotation[][] annotations = method.getParameterAnnotations();
        String[] result = new String[annotations.length];

        for (int i = 0; i < result.length; ++i) {
            Annotation[] anns = annotations[i];

            for (int j = 0; j < anns.length; ++j) {
                Annotation ann = anns[j];
                if (ann instanceof ParamName) {
                    result[i] = ((ParamName) ann).value();
                    break;
                }
            }
        }

        return result;
    }
}
