/*
 * Robolectric tests that pin down how AppInfoUtil gathers app settings. Both init(ctx) and
 * init(ctx, bundle) read the CYPlatform.json asset and the manifest's isdk.* meta-data, and
 * init(ctx) also reads the properties file. All tests share AppInfoUtil's static state, so several
 * first clear or overwrite its fields through Sdk.set before checking getters. Later checks in a
 * test depend on what the previous init left behind. URL getters are checked per release type
 * against configured release and debug urls, with built-in hosts as the last fallback; login type
 * lists are checked for their cap and defaults.
 */
package com.ixraro.cyisdk.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.ixraro.cyisdk.Sdk;

import org.json.JSONArray;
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
        // Clearing the param field puts AppInfoUtil back in its uninitialised state, which the
        // next assertion sees as an empty app id rather than an error.
        Sdk.set(AppInfoUtil.class.getName(), "param", null);
        assertEquals("", AppInfoUtil.getAppId());
        AppInfoUtil.init(app);
        assertEquals("10001", AppInfoUtil.getAppId());
        assertEquals("test-bi-app-key", AppInfoUtil.getBIAppKey());
        assertEquals("1", AppInfoUtil.getChannelID());
        assertEquals("test-ironsource-app-key", AppInfoUtil.getIronsourceAppkey());
        assertEquals("1.0.0", AppInfoUtil.getSdkVersion());
        // Both values come from the test manifest: isdk.mode release maps to type 0, and debug
        // mode stays on because isdk.log does not say false.
        assertEquals(0, AppInfoUtil.getReleaseType());
        assertEquals(0, AppInfoUtil.getOrientation());
        assertTrue(AppInfoUtil.isDebugMode());
        assertEquals("release", AppInfoUtil.getMetaData("isdk.mode"));
        // A missing meta-data key comes back as the text null, not a Java null, so a null check on
        // the result will not catch it.
        assertEquals("null", AppInfoUtil.getMetaData("isdk.absent"));
        assertEquals("http://127.0.0.1:8080/billing", AppInfoUtil.getUrlBilling());
        assertEquals("http://127.0.0.1:8080/account/foreign", AppInfoUtil.getUrlUser());
        // No login types are configured here, so both lists fall back to their defaults of two
        // entries each.
        assertEquals("[facebook, google]", AppInfoUtil.getVerticalLoginTypes().toString());
        assertEquals("[guest, jianguo]", AppInfoUtil.getHorizontalLoginTypes().toString());
        assertEquals("1.0", AppInfoUtil.getVersionName(app));
        assertEquals(1, AppInfoUtil.getVersionCode(app));
        assertEquals(app.getApplicationInfo().icon, AppInfoUtil.getIcon(app));

        // After param is cleared again, the bundle asks for release type 2, yet the type stays 0:
        // the isdk.mode value wins over the bundle.
        Sdk.set(AppInfoUtil.class.getName(), "param", null);
        Bundle args = new Bundle();
        args.putInt("releaseType", 2);
        AppInfoUtil.init(app, args);
        assertEquals("10001", AppInfoUtil.getAppId());
        assertEquals(0, AppInfoUtil.getReleaseType());
        assertTrue(AppInfoUtil.isDebugMode());
    }

    /** isdk.mode debug and test give release types 1 and 2 (so the debug urls), isdk.log false turns debug mode off. */
    @Test
    public void modeAndLogFromMetaData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Reaches into Robolectric's package info so the manifest meta-data can be changed between
        // init calls on the same application.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        // isdk.log false is set once before the loop, so every pass also checks that debug mode
        // stays off whatever the mode.
        metaData.putString("isdk.log", "false");
        String[] modes = {"release", "debug", "test"};
        // The loop index is the expected release type: release gives 0, debug gives 1 and test
        // gives 2, and both init variants must agree.
        for (int type = 0; type < modes.length; type++) {
            metaData.putString("isdk.mode", modes[type]);
            AppInfoUtil.init(app);
            assertEquals(type, AppInfoUtil.getReleaseType());
            assertFalse(AppInfoUtil.isDebugMode());
            AppInfoUtil.init(app, new Bundle());
            assertEquals(type, AppInfoUtil.getReleaseType());
        }
        // The loop ended on test mode (type 2), so the user url is built from the account debug
        // url plus the /account/foreign path.
        Sdk.config("account_debug_url", "http://dbg");
        assertEquals("http://dbg/account/foreign", AppInfoUtil.getUrlUser());
    }

    /**
     * Writes AppInfoUtil's releaseType field directly, so the url getters can be checked for each
     * type without going through init.
     */
    private static void release(int type) throws Exception {
        Sdk.set(AppInfoUtil.class.getName(), "releaseType", type);
    }

    /** Configured urls by release type (debug first for 1 and 2, billing falls back), else the built-in hosts. */
    @Test
    public void urlsByReleaseTypeAndConfiguredUrls() throws Exception {
        Sdk.start();
        Sdk.config("billing_release_url", "http://rel");
        Sdk.config("billing_debug_url", "http://dbg");
        Sdk.config("account_release_url", "http://acc");
        Sdk.config("account_debug_url", "");
        release(0);
        assertEquals("http://rel/billing", AppInfoUtil.getUrlBilling());
        assertEquals("http://acc", AppInfoUtil.getBaseUrlUser());
        assertEquals("http://acc/account/foreign", AppInfoUtil.getUrlUser());
        // For type 0 the Apple auth url is a built-in address even though billing urls are set;
        // for types 1 and 2 below it follows the billing debug url.
        assertEquals("https://auth.example", AppInfoUtil.getAppleAuthUrl());
        release(1);
        assertEquals("http://dbg", AppInfoUtil.getBaseUrlBilling());
        // For type 1 the account base url is the empty debug url, not the release one: unlike
        // billing, the account url does not fall back from debug to release.
        assertEquals("", AppInfoUtil.getBaseUrlUser());
        assertEquals("/account/foreign", AppInfoUtil.getUrlUser());
        assertEquals("http://dbg", AppInfoUtil.getAppleAuthUrl());
        Sdk.config("billing_debug_url", "");
        release(2);
        // With the billing debug url now empty, type 2 billing falls back to the release url,
        // while the Apple auth url, which follows only the debug url, becomes empty.
        assertEquals("http://rel", AppInfoUtil.getBaseUrlBilling());
        assertEquals("", AppInfoUtil.getAppleAuthUrl());

        // Once both release urls are empty, the built-in test hosts take over for type 2.
        Sdk.config("billing_release_url", "");
        Sdk.config("account_release_url", "");
        assertEquals("https://billing-test.example", AppInfoUtil.getBaseUrlBilling());
        assertEquals("https://account-test.example", AppInfoUtil.getBaseUrlUser());
        assertEquals("https://account-test.example/account/foreign", AppInfoUtil.getUrlUser());
        release(0);
        assertEquals("https://billing.example", AppInfoUtil.getBaseUrlBilling());
        assertEquals("https://account.example", AppInfoUtil.getBaseUrlUser());
        // An out-of-range type such as 5 is handled like 0 and gets the release host.
        release(5);
        assertEquals("https://account.example/account/foreign", AppInfoUtil.getUrlUser());
    }

    /** Defaults only when both lists are empty; otherwise each list as given, capped at 3. */
    @Test
    public void loginTypes() throws Exception {
        Sdk.start();
        // Four entries make the cap of three visible; the horizontal list stays empty instead of
        // taking defaults because the vertical one is not empty.
        Sdk.config("verticalLoginTypes", new JSONArray("[\"a\",\"b\",\"c\",\"d\"]"));
        assertEquals("[a, b, c]", AppInfoUtil.getVerticalLoginTypes().toString());
        assertEquals("[]", AppInfoUtil.getHorizontalLoginTypes().toString());
        Sdk.config("verticalLoginTypes", new JSONArray());
        Sdk.config("horizontalLoginTypes", new JSONArray("[\"x\",\"y\",\"z\",\"w\"]"));
        assertEquals("[]", AppInfoUtil.getVerticalLoginTypes().toString());
        assertEquals("[x, y, z]", AppInfoUtil.getHorizontalLoginTypes().toString());
    }

    /** debugMode in CYPlatform.json forces release type 1 in init(ctx) only; sdkVersion from the one-"=" line; a malformed CYPlatform.json leaves the getters empty. */
    @Test
    public void debugOverrideAndPropertiesParsing() throws Exception {
        // The properties text holds an unrelated key, a valid sdkVersion line and a second
        // sdkVersion line with two equals signs; the expected 1.2.3 shows that a line splitting
        // into more than two parts is skipped rather than overwriting the earlier value.
        Context ctx = Sdk.assets("{\"appId\":\"7\",\"debugMode\":true}", "x=1\nsdkVersion=1.2.3\nsdkVersion=2.0=beta\n");
        AppInfoUtil.init(ctx);
        assertEquals("7", AppInfoUtil.getAppId());
        assertEquals(1, AppInfoUtil.getReleaseType());
        assertEquals("1.2.3", AppInfoUtil.getSdkVersion());
        AppInfoUtil.init(ctx, new Bundle());
        // The two-argument init ignores debugMode from the asset, so the release type returns to 0
        // from the manifest's release mode.
        assertEquals(0, AppInfoUtil.getReleaseType());
        Sdk.set(AppInfoUtil.class.getName(), "param", null);
        // A lone brace is not valid JSON; init does not throw on it and the getters stay empty.
        AppInfoUtil.init(Sdk.assets("{", ""));
        assertEquals("", AppInfoUtil.getAppId());
    }
}
