/*
 * Tests the IronSource rewarded-video plugin driven through CYISDKPluginsManager. init reads the
 * ad config from UpdateInfoManager, sets consent and meta-data on the IronSource SDK, and reports
 * ad events through its callback on the main looper as JSON with state_code 2000 and a data
 * object. setUp starts all plugins and waits for the Firebase plugin to log its init result before
 * any ad call. Each data object goes into events. show is checked for its server parameters, for
 * the BI, AppsFlyer and Firebase events it triggers, and for its reply when no video is loaded.
 */
package com.ixraro.cyisdk.ironsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.ixraro.cyisdk.Sdk;
import com.ixraro.cyisdk.core.config.UpdateInfoManager;
import com.ixraro.cyisdk.core.plugin.CYISDKPluginsManager;
import com.ixraro.cyisdk.core.utils.AppInfoUtil;
import com.ixraro.cyisdk.ironsource.ad.AdType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IronsourcePluginTest {
    private Activity activity;
    /**
     * Data objects of every ad event the init callback has received, oldest first; actions reduces
     * them to their action names.
     */
    private final List<JSONObject> events = new ArrayList<>();
    private CYISDKPluginsManager m;

    @Before
    public void setUp() throws Exception {
        activity = Sdk.start();
        m = CYISDKPluginsManager.getInstance();
        m.initPluginMember(activity, r -> { });
        Sdk.idleUntil(() -> Sdk.log("FirebasePlugin initPlugin result").length() > 0);
    }

    /**
     * The callback fails the test unless it runs on the main looper with state code 2000; a parse
     * error is rethrown as an AssertionError so it is not lost.
     */
    private void init() throws Exception {
        m.startPlugin("IronsourcePlugin", "init", "", r -> {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            try {
                JSONObject call = new JSONObject((String) r);
                assertEquals(2000, call.getInt("state_code"));
                events.add(call.getJSONObject("data"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private String actions() {
        List<String> a = new ArrayList<>();
        for (JSONObject e : events) {
            a.add(e.optString("action"));
        }
        return a.toString();
    }

    /** Job 15: init with the server's app key, show with params, events to the game and BI, then none loaded. */
    @Test
    public void initAndShowRewardedVideo() throws Exception {
        // The server config names its own app key, which takes priority over the one in
        // CYPlatform.json.
        UpdateInfoManager.getInstance().setIronSourceConfig("{\"appkey\":\"server-key\"}");
        init();
        assertTrue(Sdk.log("IronSource: init: appKey=server-key").length() > 0);
        // Once init is done the SDK reports a single onAdAvailable event, and only rewarded video
        // counts as available.
        assertTrue(Sdk.idleUntil(() -> events.size() == 1));
        assertEquals("onAdAvailable", events.get(0).optString("action"));
        assertTrue(AdManager.isAvailable(activity, AdType.REWARDED_VIDEO));
        assertFalse(AdManager.isAvailable(activity, AdType.INTERSTITIAL));

        // show passes the user id and role id as server parameters for the reward, and the
        // placement name goes into every event for that show.
        m.startPlugin("IronsourcePlugin", "show", "{\"placementName\":\"Level5\",\"userId\":\"u1\",\"roleId\":\"r1\"}", r -> { });
        assertTrue(Sdk.log("setRewardedVideoServerParameters").contains("user_id=u1"));
        assertTrue(Sdk.idleUntil(() -> Sdk.requested("eventName=ad_impression") && Sdk.requested("eventName=ad_loadingad") && Sdk.requested("eventName=ad_watchad_click")));
        // A full show yields opened, rewarded and closed in that order, so the rewarded event sits
        // at index 2 and carries the placement.
        assertEquals("[onAdAvailable, onAdOpened, onAdRewarded, onAdClosed]", actions());
        assertEquals("Level5", events.get(2).getJSONObject("placement").getString("placementName"));
        assertTrue(Sdk.log("AppsFlyer: logEvent: af_loadingad").contains("af_unit=Level5"));
        assertTrue(Sdk.log("AppsFlyer: logEvent: af_watchad_revenue").contains("af_revenue=0.01"));
        assertTrue(Sdk.log("FirebaseAnalytics: logEvent: ad_loadingad").contains("ad_unit_name=Level5"));
        assertTrue(Sdk.requested("%22ad_unit_name%22%3A%22Level5%22"));

        events.clear();
        // The first show used up the loaded video, so a second show replies onAdIsLoaded false
        // with the requested placement instead of showing.
        m.startPlugin("IronsourcePlugin", "show", "{\"placementName\":\"Level6\"}", r -> { });
        assertTrue(Sdk.idleUntil(() -> events.size() == 1));
        assertEquals("{\"action\":\"onAdIsLoaded\",\"status\":false,\"placement\":{\"placementName\":\"Level6\"}}", events.get(0).toString());
    }

    /** App key falls back to CYPlatform.json; each value is sent only when set; Pangle's is 1/0; consent only for exact "true". */
    @Test
    public void metaDataOnlyWhenSet() throws Exception {
        // Mixed-case flags exercise the parsing: Pangle's True becomes 1, while consent TRUE is
        // sent as false because only lowercase true counts; DT_COPPA and the content mapping pass
        // through as given.
        UpdateInfoManager.getInstance().setIronSourceConfig("{\"ironSource_Consent\":\"TRUE\",\"pangle_COPPA\":\"True\","
                + "\"DT_COPPA\":\"false\",\"google_Content_Mapping\":[\"g\"],\"ironSource_DoNotSell\":\"true\"}");
        init();
        // The server config has no appkey, so the key from CYPlatform.json is used.
        assertTrue(Sdk.log("IronSource: init: appKey=test-ironsource-app-key").length() > 0);
        // Keys missing from the config are not sent, but AdMob_MaxContentRating is set in both
        // runs even with no value; the replaceAll drops the level-play and user id lines, which
        // are not under test.
        assertEquals("IronSource: setMetaData: AdMob_MaxContentRating = \n"
                + "IronSource: setMetaData: Google_Content_Mapping = [g]\n"
                + "IronSource: setMetaData: DT_COPPA = false\n"
                + "IronSource: setMetaData: Pangle_COPPA = 1\n"
                + "IronSource: setConsent: false\n"
                + "IronSource: setMetaData: do_not_sell = true\n", Sdk.log("IronSource: set") .replaceAll(".*(setLevelPlay|setUserId).*\n", ""));

        UpdateInfoManager.getInstance().setIronSourceConfig("{\"ironSource_Consent\":\"true\",\"pangle_COPPA\":\"yes\"}");
        // Release type 1 adds the is_test_suite meta-data first and, once init reports back,
        // launches the test suite.
        Sdk.set(AppInfoUtil.class.getName(), "releaseType", 1);
        ShadowLog.clear();
        init();
        // Pangle's yes is not a true value, so it becomes 0; consent true matches exactly, so it
        // is sent as true.
        assertEquals("IronSource: setMetaData: is_test_suite = enable\n"
                + "IronSource: setMetaData: AdMob_MaxContentRating = \n"
                + "IronSource: setMetaData: Pangle_COPPA = 0\n"
                + "IronSource: setConsent: true\n", Sdk.log("IronSource: set").replaceAll(".*(setLevelPlay|setUserId|setAdapters).*\n", ""));
        Sdk.idleUntil(() -> events.size() > 0);
        assertTrue(Sdk.log("IronSource: launchTestSuite").length() > 0);
    }

    /** With nothing loaded the reply has a placement only when param names one; bad JSON still gets the reply. */
    @Test
    public void notLoadedReply() throws Exception {
        init();
        Sdk.idleUntil(() -> events.size() == 1);
        // Clearing loadedRewardedVideo in the IronSource class leaves no video to show.
        Sdk.set("com.ironsource.mediationsdk.IronSource", "loadedRewardedVideo", null);
        events.clear();
        m.startPlugin("IronsourcePlugin", "show", "{\"userId\":\"u\"}", r -> { });
        // An empty param and text that is not JSON both still get the not-loaded reply, without a
        // placement.
        m.startPlugin("IronsourcePlugin", "show", "", r -> { });
        m.startPlugin("IronsourcePlugin", "show", "not json", r -> { });
        Sdk.idleUntil(() -> true);
        assertEquals("[{\"action\":\"onAdIsLoaded\",\"status\":false}, {\"action\":\"onAdIsLoaded\",\"status\":false}, {\"action\":\"onAdIsLoaded\",\"status\":false}]", events.toString());
        // showRewardedVideo is not called while nothing is loaded.
        assertFalse(Sdk.log("showRewardedVideo").length() > 0);
    }
}
