package com.ixraro.cyisdk.core.config;

import android.content.Context;

import com.ixraro.cyisdk.core.utils.AppInfoUtil;
import com.ixraro.cyisdk.core.utils.LogUtil;

/**
 * Build settings from the application's meta-data in the manifest:
 * isdk.mode ("release", "debug" or "test"; anything else is release),
 * isdk.log ("true" turns on the debug log) and isdk.orientation (an integer, 0 when absent),
 * read through AppInfoUtil.getMetaData, whose context AppInfoUtil.init sets first.
 */
public class ProviderConfig {

    public enum Mode {
        RELEASE(0), DEBUG(1), TEST(2);

        private final int code;

        Mode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final Mode mode;
    private final boolean log;
    private final int orientation;

    public ProviderConfig(Context context) {
        String modeValue = AppInfoUtil.getMetaData("isdk.mode");
        if (modeValue.equals("debug")) {
            mode = Mode.DEBUG;
        } else if (modeValue.equals("test")) {
            mode = Mode.TEST;
        } else {
            mode = Mode.RELEASE;
        }
        log = AppInfoUtil.getMetaData("isdk.log").equals("true");
        int value = 0;
        try {
            value = Integer.parseInt(AppInfoUtil.getMetaData("isdk.orientation"));
        } catch (NumberFormatException e) {
            LogUtil.e("ProviderConfig isdk.orientation is not a number");
        }
        orientation = value;
    }

    public Mode getMode() {
        return mode;
    }

    public boolean isLog() {
        return log;
    }

    public int getOrientation() {
        return orientation;
    }
}
