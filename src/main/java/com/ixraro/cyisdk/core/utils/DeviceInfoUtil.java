package com.ixraro.cyisdk.core.utils;

import android.content.Context;

/**
 * Device facts found at run time, kept in memory for the process.
 */
public class DeviceInfoUtil {
    private static DeviceInfoUtil instance;

    private String externalIP = "";

    public static synchronized DeviceInfoUtil getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfoUtil();
        }
        return instance;
    }

    /**
     * External IP as NetWorkUtil.getDeviceExternalIP last received it; "" until then.
     */
    public String getExternalIP() {
        return externalIP;
    }

    public void setExternalIP(String externalIP) {
        this.externalIP = externalIP;
    }
}
