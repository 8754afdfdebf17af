package com.ixraro.cyisdk.mbi.log;

import com.ixraro.cyisdk.core.utils.LogUtil;

/**
 * MBI logging through LogUtil: i and e only in debug mode, dd and ee always.
 */
public class MBILog {
    private static final MBILog instance = new MBILog();

    public static MBILog getInstance() {
        return instance;
    }

    public void i(Object msg) {
        LogUtil.i(msg);
    }

    public void e(Object msg) {
        LogUtil.e(msg);
    }

    public void dd(Object msg) {
        LogUtil.dd(msg);
    }

    public void ee(Object msg) {
        LogUtil.ee(msg);
    }
}
