package com.ixraro.cyisdk.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInfoUtilTest {

    @Test
    public void initReadsAssetsPropertiesAndMetaData() {
        AppInfoUtil.init(RuntimeEnvironment.getApplication());
        assertEquals("10001", AppInfoUtil.getAppId());
        assertEquals("1.0.0", AppInfoUtil.getSdkVersion());
        assertEquals(0, AppInfoUtil.getReleaseType());
        assertTrue(AppInfoUtil.isDebugMode());
        assertEquals("release", AppInfoUtil.getMetaData("isdk.mode"));
    }
}
