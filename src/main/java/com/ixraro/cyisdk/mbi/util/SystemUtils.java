/*
 * Reads the app's files path and version name from a Context.
 */
package com.ixraro.cyisdk.mbi.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixraro.cyisdk.mbi.log.MBILog;

public class SystemUtils {
    /**
     * The app's private files directory.
     */
    public static String getMemoryFilesPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * versionName of the app's package, "" when the look-up fails.
     */
    public static String getAppVersionName(Context context) {
        // NameNotFoundException is a checked exception, so it must be caught even for the app's
        // own package. The error goes to the debug-only log, and "" is returned.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            MBILog.getInstance().e("getAppVersionName: " + e);
            return "";
        }
    }
}
