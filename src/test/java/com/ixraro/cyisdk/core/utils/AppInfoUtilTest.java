package com.ixraro.cyisdk.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.ixraro.cyisdk.Sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppInfoUtilTest {

    /** Job 12: both inits read CYPlatform.json and the manifest's isdk.* meta-data; init(ctx) also cyisdk.properties. */
    @Test
    public void initReadsAssetsPropertiesAndMetaData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Sdk.set(AppInfoUtil.class.getName(), "param", null);
        assertEquals("", AppInfoUtil.getAppId());
        AppInfoUtil.init(app);
        assertEquals("10001", AppInfoUtil.getAppId());
        assertEquals("test-bi-app-key", AppInfoUtil.getBIAppKey());
        assertEquals("1", AppInfoUtil.getChannelID());
        assertEquals("test-ironsource-app-key", AppInfoUtil.getIronsourceAppkey());
        assertEquals("1.0.0", AppInfoUtil.getSdkVersion());
        assertEquals(0, AppInfoUtil.getReleaseType());
        assertEquals(0, AppInfoUtil.getOrientation());
        assertTrue(AppInfoUtil.isDebugMode());
        assertEquals("release", AppInfoUtil.getMetaData("isdk.mode"));
        assertEquals("null", AppInfoUtil.getMetaData("isdk.absent"));
        assertEquals("http://127.0.0.1:8080/billing", AppInfoUtil.getUrlBilling());
        assertEquals("http://127.0.0.1:8080/account/foreign", AppInfoUtil.getUrlUser());
        assertEquals("[facebook, google]", AppInfoUtil.getVerticalLoginTypes().toString());
        assertEquals("[guest, jianguo]", AppInfoUtil.getHorizontalLoginTypes().toString());
        assertEquals("1.0", AppInfoUtil.getVersionName(app));
        assertEquals(1, AppInfoUtil.getVersionCode(app));
        assertEquals(app.getApplicationInfo().icon, AppInfoUtil.getIcon(app));

        Sdk.set(AppInfoUtil.class.getName(), "param", null);
        Bundle args = new Bundle();
        args.putInt("releaseType", 2);
        AppInfoUtil.init(app, args);
        assertEquals("10001", AppInfoUtil.getAppId());
        assertEquals(0, AppInfoUtil.getReleaseType());
        assertTrue(AppInfoUtil.isDebugMode());
    }
}
