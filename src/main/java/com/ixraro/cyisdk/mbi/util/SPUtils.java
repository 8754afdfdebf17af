package com.ixraro.cyisdk.mbi.util;

import android.content.Context;

import com.ixraro.cyisdk.mbi.constant.MBIConstant;

public class SPUtils {
    /**
     * Records whether the unique id was uploaded ("true" once it was).
     */
    public static void setIsUploadUniqueId(Context context, String value) {
        context.getSharedPreferences(MBIConstant.SP.SP_FILENAME, Context.MODE_PRIVATE).edit()
                .putString(MBIConstant.SP.SP_KEY_IS_UPLOAD_UNIQUEID, value).apply();
    }
}
