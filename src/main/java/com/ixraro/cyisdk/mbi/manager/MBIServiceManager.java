package com.ixraro.cyisdk.mbi.manager;

import com.ixraro.cyisdk.core.utils.AppInfoUtil;

public class MBIServiceManager {
    /**
     * The game's MBI log folder is named after its BI app key from CYPlatform.json, so
     * AppInfoUtil.init must have run.
     */
    public static String getLogDirName() {
        return AppInfoUtil.getBIAppKey();
    }
}
