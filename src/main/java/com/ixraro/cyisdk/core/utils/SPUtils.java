package com.ixraro.cyisdk.core.utils;

import android.content.Context;

public class SPUtils {
    /**
     * The signed-in account's CY id as sign-in saved it: key "cyId" in the
     * "<package>_preferences" file (the file that also keeps "pushToken"). "" when absent.
     */
    public static String getCYIDSP(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("cyId", "");
    }
}
