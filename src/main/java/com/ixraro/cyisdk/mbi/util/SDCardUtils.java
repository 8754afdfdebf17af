package com.ixraro.cyisdk.mbi.util;

import android.os.Environment;

public class SDCardUtils {
    /**
     * Root of the external storage, or null when it is not mounted.
     */
    public static String getSDcardPath() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return null;
    }
}
