/*
 * Turns each ad analytics hook into an AppsFlyer custom event through
 * CYAppsFlyer.appsflyerCustomEvent. Each hook has its own event name, and its parameters go in a
 * map whose keys start with af_. Values are passed exactly as received: unlike FirebaseBi, a null
 * placement name is not turned into "", and null ad ids or sources go into the map as null.
 * BiFactory calls this class first for every event.
 */
package com.ixraro.cyisdk.ironsource.bi;

import android.content.Context;

import com.ixraro.cyisdk.appsflyer.CYAppsFlyer;

import java.util.HashMap;
import java.util.Map;

/**
 * Appsflyer 的广告相关事件
 */
public class AppsflyerBi implements IBi {

    /**
     * 点击观看广告
     */
    @Override
    public void watchAdClick(Context context, String placementName) {
        Map<String, Object> params = new HashMap<>();
        // The click event carries only the placement name. An empty name from a show without
        // placementName is sent as "".
        params.put("af_unit", placementName);
        CYAppsFlyer.appsflyerCustomEvent(context, "af_watchad_click", params);
    }

    /**
     * 广告加载成功
     */
    @Override
    public void loadingAd(Context context, String adId, String placementName, String source) {
        Map<String, Object> params = new HashMap<>();
        params.put("af_adid", adId);
        params.put("af_unit", placementName);
        params.put("af_source", source);
        CYAppsFlyer.appsflyerCustomEvent(context, "af_loadingad", params);
    }

    /**
     * 广告加载失败
     */
    @Override
    public void loadingAdFail(Context context, String placementName, String source, String errorCode) {
        Map<String, Object> params = new HashMap<>();
        params.put("af_unit", placementName);
        params.put("af_source", source);
        // The error code comes in as text; RewardAd builds it by appending "" to the integer code.
        params.put("af_fail", errorCode);
        CYAppsFlyer.appsflyerCustomEvent(context, "af_loadingad_fail", params);
    }

    /**
     * 广告观看完成
     */
    @Override
    public void watchAdComplete(Context context, String adId, String placementName, String source) {
        Map<String, Object> params = new HashMap<>();
        params.put("af_adid", adId);
        params.put("af_unit", placementName);
        params.put("af_source", source);
        CYAppsFlyer.appsflyerCustomEvent(context, "af_watchad_complete", params);
    }

    /**
     * 广告加载流水
     */
    @Override
    public void watchAdRevenue(Context context, String adId, double revenue, String placementName, String source) {
        Map<String, Object> params = new HashMap<>();
        params.put("af_adid", adId);
        // Revenue is sent as the raw double reported by the SDK, with the currency fixed to "USD"
        // and no conversion.
        params.put("af_revenue", revenue);
        params.put("af_currency", "USD");
        params.put("af_unit", placementName);
        params.put("af_source", source);
        CYAppsFlyer.appsflyerCustomEvent(context, "af_watchad_revenue", params);
    }
}
