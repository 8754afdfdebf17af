package com.ixraro.cyisdk.core.utils;

import java.lang.reflect.Method;

/**
 * Reflection helpers for optional plug-ins: a class that is absent from the build gives false or
 * null instead of an exception.
 */
public class ClassExecuteUtils {

    public static boolean isClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Public method of the named class, or null when the class or method is missing.
     */
    public static Method getMethod(String className, String methodName, Class<?>... parameterTypes) {
        try {
            return Class.forName(className).getMethod(methodName, parameterTypes);
        } catch (Exception e) {
            LogUtil.e("getMethod failed: " + className + "." + methodName + ", " + e);
            return null;
        }
    }

    /**
     * Result of the named class's static no-argument method (for example getInstance), or null
     * when it cannot be called.
     */
    public static Object getClassObject(String className, String staticMethodName) {
        try {
            return Class.forName(className).getMethod(staticMethodName).invoke(null);
        } catch (Exception e) {
            LogUtil.e("getClassObject failed: " + className + "." + staticMethodName + ", " + e);
            return null;
        }
    }

    /**
     * Returns what the method returns, or null when the call fails.
     */
    public static Object invokeMethod(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (Exception e) {
            LogUtil.e("invokeMethod failed: " + method + ", " + e);
            return null;
        }
    }
}
