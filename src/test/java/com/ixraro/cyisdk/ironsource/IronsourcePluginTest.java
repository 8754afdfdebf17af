package com.ixraro.cyisdk.ironsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.ixraro.cyisdk.Sdk;
import com.ixraro.cyisdk.core.config.UpdateInfoManager;
import com.ixraro.cyisdk.core.plugin.CYISDKPluginsManager;
import com.ixraro.cyisdk.ironsource.ad.AdType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IronsourcePluginTest {
    private Activity activity;
    private final List<JSONObject> events = new ArrayList<>();
    private CYISDKPluginsManager m;

    @Before
    public void setUp() throws Exception {
        activity = Sdk.start();
        m = CYISDKPluginsManager.getInstance();
        m.initPluginMember(activity, r -> { });
        Sdk.idleUntil(() -> Sdk.log("FirebasePlugin initPlugin result").length() > 0);
    }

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
        UpdateInfoManager.getInstance().setIronSourceConfig("{\"appkey\":\"server-key\"}");
        init();
        assertTrue(Sdk.log("IronSource: init: appKey=server-key").length() > 0);
        assertTrue(Sdk.idleUntil(() -> events.size() == 1));
        assertEquals("onAdAvailable", events.get(0).optString("action"));
        assertTrue(AdManager.isAvailable(activity, AdType.REWARDED_VIDEO));
        assertFalse(AdManager.isAvailable(activity, AdType.INTERSTITIAL));

        m.startPlugin("IronsourcePlugin", "show", "{\"placementName\":\"Level5\",\"userId\":\"u1\",\"roleId\":\"r1\"}", r -> { });
        assertTrue(Sdk.log("setRewardedVideoServerParameters").contains("user_id=u1"));
        assertTrue(Sdk.idleUntil(() -> Sdk.requested("eventName=ad_impression") && Sdk.requested("eventName=ad_loadingad") && Sdk.requested("eventName=ad_watchad_click")));
        assertEquals("[onAdAvailable, onAdOpened, onAdRewarded, onAdClosed]", actions());
        assertEquals("Level5", events.get(2).getJSONObject("placement").getString("placementName"));
        assertTrue(Sdk.log("AppsFlyer: logEvent: af_loadingad").contains("af_unit=Level5"));
        assertTrue(Sdk.log("AppsFlyer: logEvent: af_watchad_revenue").contains("af_revenue=0.01"));
        assertTrue(Sdk.log("FirebaseAnalytics: logEvent: ad_loadingad").contains("ad_unit_name=Level5"));
        assertTrue(Sdk.requested("%22ad_unit_name%22%3A%22Level5%22"));

        events.clear();
        m.startPlugin("IronsourcePlugin", "show", "{\"placementName\":\"Level6\"}", r -> { });
        assertTrue(Sdk.idleUntil(() -> events.size() == 1));
        assertEquals("{\"action\":\"onAdIsLoaded\",\"status\":false,\"placement\":{\"placementName\":\"Level6\"}}", events.get(0).toString());
    }
}
