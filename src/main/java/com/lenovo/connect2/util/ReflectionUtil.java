package com.lenovo.connect2.util;

import java.lang.reflect.Method;

public class ReflectionUtil {

    private static final String TAG = "ReflectionUtil";

    /**
     * Locate a method with the given name whose first parameter has the given simple type name
     */
    public static Method getMethod(Class clazz, String name, String argument) {
        Method method = null;
        for (Method m : clazz.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                Class[] params = m.getParameterTypes();
                if (params == null || params.length <= 0 || !params[0].getSimpleName().equals(argument))
                    continue;
                method = m;
                LocalLog.d(TAG, String.format("Method %s found in class %s", name, clazz.getSimpleName()));
                break;
            }
        }
        return method;
    }
}
