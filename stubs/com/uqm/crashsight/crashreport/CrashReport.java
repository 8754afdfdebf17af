// Stand-in for the CrashSight SDK's CrashReport: the settings are only logged; initCrashReport
// installs an uncaught-exception handler that hands the crash to the strategy's callback, then to
// the handler that was installed before.
package com.uqm.crashsight.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class CrashReport {
    private static final String TAG = "CrashSight";

    /** crashType given to the callback for an uncaught Java exception. */
    private static final int CRASH_TYPE_JAVA = 0;

    public static void setServerUrl(String serverUrl) {
        Log.i(TAG, "setServerUrl: " + serverUrl);
    }

    public static void setAppPackage(Context context, String packageName) {
        Log.i(TAG, "setAppPackage: " + packageName);
    }

    public static void initCrashReport(Context context, String appId, boolean debug, final UserStrategy strategy) {
        Log.i(TAG, "initCrashReport: appId=" + appId + ", debug=" + debug);
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> {
            try {
                String errorType = ex.getClass().getName();
                String errorStack = Log.getStackTraceString(ex);
                Log.e(TAG, "crash on " + thread.getName() + ": " + errorType + ": " + ex.getMessage());
                CrashHandleCallback callback = strategy.crashHandleCallback;
                if (callback != null) {
                    Map<String, String> extra = callback.onCrashHandleStart(CRASH_TYPE_JAVA, errorType, ex.getMessage(), errorStack);
                    byte[] extraData = callback.onCrashHandleStart2GetExtraDatas(CRASH_TYPE_JAVA, errorType, ex.getMessage(), errorStack);
                    Log.i(TAG, "crash extra: " + extra + ", extra data bytes: " + (extraData == null ? 0 : extraData.length));
                }
            } finally {
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }

    public static void setAppVersion(String appVersion) {
        Log.i(TAG, "setAppVersion: " + appVersion);
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "setUserId: " + userId);
    }

    public static class UserStrategy {
        private CrashHandleCallback crashHandleCallback;

        public UserStrategy(Context context) {
        }

        public void setCrashHandleCallback(CrashHandleCallback callback) {
            crashHandleCallback = callback;
        }
    }

    /**
     * Told about a crash before it is reported. The base answers null: no extra key-values, no
     * extra data.
     */
    public static class CrashHandleCallback {
        public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }

        public synchronized byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }
    }
}
