package com.ixraro.cyisdk.core.utils;

import java.util.Locale;

public class SystemUtils {
    /**
     * Language code of the device's default locale, for example "ko" or "en".
     */
    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
