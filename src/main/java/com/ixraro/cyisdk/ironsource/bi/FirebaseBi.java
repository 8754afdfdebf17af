/*
 * Turns each ad analytics hook into a Firebase event through ISDKFirebase.FirebaseEvent, with a
 * Bundle whose keys mostly start with ad_. The placement name is always stored as a string, with
 * null or empty becoming "", while ad id and source are stored as received. The revenue hook is
 * sent as "ad_impression" with value and currency keys rather than ad_-prefixed ones, unlike the
 * AppsFlyer revenue event name. BiFactory calls this class after AppsflyerBi for every event.
 */
package com.ixraro.cyisdk.ironsource.bi;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixraro.cyisdk.firebase.ISDKFirebase;

/**
 * Firebase 的广告相关事件
 */
public class FirebaseBi implements IBi {

    /**
     * 点击观看广告
     */
    @Override
    public void watchAdClick(Context context, String placementName) {
        Bundle bundle = new Bundle();
        // TextUtils.isEmpty already returns true for null, so null and "" both give "" and any
        // other name is stored unchanged. For example, a show without placementName records "".
        bundle.putString("ad_unit_name", (placementName == null || TextUtils.isEmpty(placementName)) ? "" : placementName);
        ISDKFirebase.FirebaseEvent(context, "ad_watchad_click", bundle);
    }

    /**
     * 广告加载成功
     */
    @Override
    public void loadingAd(Context context, String adId, String placementName, String source) {
        Bundle bundle = new Bundle();
        // Unlike the placement name, the ad id and source are put as received, so a null value is
        // stored as null in the Bundle.
        bundle.putString("ad_adid", adId);
        bundle.putString("ad_unit_name", (placementName == null || TextUtils.isEmpty(placementName)) ? "" : placementName);
        bundle.putString("ad_source", source);
        ISDKFirebase.FirebaseEvent(context, "ad_loadingad", bundle);
    }

    /**
     * 广告加载失败
     */
    @Override
    public void loadingAdFail(Context context, String placementName, String source, String errorCode) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_unit_name", (placementName == null || TextUtils.isEmpty(placementName)) ? "" : placementName);
        bundle.putString("ad_source", source);
        // The error code is stored as a string under ad_fail, the same text that AppsflyerBi sends
        // as af_fail.
        bundle.putString("ad_fail", errorCode);
        ISDKFirebase.FirebaseEvent(context, "ad_loadingad_fail", bundle);
    }

    /**
     * 广告观看完成
     */
    @Override
    public void watchAdComplete(Context context, String adId, String placementName, String source) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_adid", adId);
        bundle.putString("ad_unit_name", (placementName == null || TextUtils.isEmpty(placementName)) ? "" : placementName);
        bundle.putString("ad_source", source);
        ISDKFirebase.FirebaseEvent(context, "ad_watchad_complete", bundle);
    }

    /**
     * 广告加载流水
     */
    @Override
    public void watchAdRevenue(Context context, String adId, double revenue, String placementName, String source) {
        Bundle bundle = new Bundle();
        bundle.putString("ad_adid", adId);
        // Revenue is stored as a double under "value" with the currency fixed to "USD". The same
        // amount goes to AppsFlyer as af_revenue.
        bundle.putDouble("value", revenue);
        bundle.putString("currency", "USD");
        bundle.putString("ad_unit_name", (placementName == null || TextUtils.isEmpty(placementName)) ? "" : placementName);
        bundle.putString("ad_source", source);
        ISDKFirebase.FirebaseEvent(context, "ad_impression", bundle);
    }
}
