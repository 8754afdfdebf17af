/*
 * Checks that LogUtil writes every level under one tag, with a thread-id and caller prefix, while
 * debug mode is on, and that with debug mode off only the double-letter levels remain. Output is
 * captured through Robolectric's ShadowLog, which is cleared before each check.
 */
package com.ixraro.cyisdk.core.utils;

import static org.junit.Assert.assertEquals;

import com.ixraro.cyisdk.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogUtilTest {
    /**
     * Calls each of the nine logging entry points once, so the number of captured entries shows
     * how many levels actually printed.
     */
    private static void all() {
        LogUtil.d("d");
        LogUtil.e("e");
        LogUtil.e(new Exception("x"));
        LogUtil.i("i");
        LogUtil.v("v");
        LogUtil.w("w");
        LogUtil.dd("dd");
        LogUtil.ee("ee");
        LogUtil.ii("ii");
    }

    /** Job 20: in debug mode (isdk.log) every level logs with the caller's place; without it only dd, ee, ii. */
    @Test
    public void levelsGatedByDebugMode() throws Exception {
        Sdk.start();
        ShadowLog.clear();
        LogUtil.d("hello");
        ShadowLog.LogItem item = ShadowLog.getLogs().get(0);
        assertEquals("com.ixraro.cyisdk", item.tag);
        assertEquals("ISDK:[" + Thread.currentThread().getId() + ":LogUtilTest.java:31]:hello", item.msg);

        ShadowLog.clear();
        all();
        assertEquals(9, ShadowLog.getLogs().size());

        // Overwrites AppInfoUtil's debugMode field with the text 0, which turns debug mode off
        // without running init again.
        Sdk.set(AppInfoUtil.class.getName(), "debugMode", "0");
        ShadowLog.clear();
        all();
        StringBuilder levels = new StringBuilder();
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
            // The text after the last colon is the logged message itself, so collecting it shows
            // which calls still printed.
            levels.append(l.msg.substring(l.msg.lastIndexOf(':') + 1)).append(' ');
        }
        assertEquals("dd ee ii ", levels.toString());
    }
}
