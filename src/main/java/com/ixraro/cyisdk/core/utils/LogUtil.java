/*
 * Writes Android log messages under one tag, each prefixed with "ISDK:" and, when a calling frame
 * is found, a "[threadId:file:line]" marker for the code that called into this class. The
 * single-letter public methods log only when AppInfoUtil.isDebugMode() is true, while dd, ee and
 * ii always log. Every public method is static synchronized, so calls from different threads take
 * turns on the class lock.
 */
package com.ixraro.cyisdk.core.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "com.ixraro.cyisdk";

    /**
     * msg.toString() is called unguarded, so a null msg throws NullPointerException here and in
     * info, warn and verbose; only error(Object) skips null.
     */
    private static void debug(Object msg) {
        String funName = getFunName();
        Log.d(TAG, "ISDK:" + (funName == null ? msg.toString() : funName + ":" + msg.toString()));
    }

    private static void error(Exception e) {
        Log.e(TAG, "ISDK:", e);
    }

    private static void error(Object msg) {
        if (null != msg) {
            String funName = getFunName();
            Log.e(TAG, "ISDK:" + (funName == null ? msg.toString() : funName + ":" + msg.toString()));
        }
    }

    private static void verbose(Object msg) {
        String funName = getFunName();
        Log.v(TAG, "ISDK:" + (funName == null ? msg.toString() : funName + ":" + msg.toString()));
    }

    private static void warn(Object msg) {
        String funName = getFunName();
        Log.w(TAG, "ISDK:" + (funName == null ? msg.toString() : funName + ":" + msg.toString()));
    }

    private static void info(Object msg) {
        String funName = getFunName();
        Log.i(TAG, "ISDK:" + (funName == null ? msg.toString() : funName + ":" + msg.toString()));
    }

    /**
     * 获取当前函数名
     */
    private static String getFunName() {
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();

        if (sts == null) {
            return null;
        }

        // Native frames, Thread frames and this class's own frames are skipped, so the first frame
        // left is the code that called into LogUtil.
        for (StackTraceElement st : sts) {
            if (st.isNativeMethod()) {
                continue;
            }

            if (st.getClassName().equals(Thread.class.getName())) {
                continue;
            }

            if (st.getClassName().equals(LogUtil.class.getName())) {
                continue;
            }

            return "[" + Thread.currentThread().getId() + ":" + st.getFileName() + ":" + st.getLineNumber() + "]";
        }

        return null;
    }

    /**
     * 打印调试信息
     */
    public static synchronized void d(Object msg) {
        if (AppInfoUtil.isDebugMode()) {
            debug(msg);
        }
    }

    /**
     * Logs at debug level even when debug mode is off, unlike d.
     */
    public static synchronized void dd(Object msg) {
        debug(msg);

    }

    /**
     * 错误信息打印方法
     */
    public static synchronized void e(Exception e) {
        if (AppInfoUtil.isDebugMode()) {
            error(e);
        }
    }

    /**
     * 普通错误信息打印
     */
    public static synchronized void e(Object msg) {
        if (AppInfoUtil.isDebugMode()) {
            error(msg);
        }
    }

    public static synchronized void ee(Object msg) {
        error(msg);

    }

    public static synchronized void i(Object msg) {
        if (AppInfoUtil.isDebugMode()) {
            info(msg);
        }
    }

    public static synchronized void ii(Object msg) {
        info(msg);

    }

    public static synchronized void v(Object msg) {
        if (AppInfoUtil.isDebugMode()) {
            verbose(msg);
        }
    }

    public static synchronized void w(Object msg) {
        if (AppInfoUtil.isDebugMode()) {
            warn(msg);
        }
    }
}
