/*
 * Answers that no interstitial ad is available, and does nothing when asked to register a listener
 * or show.
 */
package com.ixraro.cyisdk.ironsource.ad;

import android.content.Context;

import com.ixraro.cyisdk.core.callback.ISDKStringCallback;

import org.json.JSONObject;

/**
 * 插屏广告 - 未实现
 */
public class InterstitialAd extends AbsAd {

    @Override
    public void registerAdListener(Context context, ISDKStringCallback<JSONObject> callback) {
    }

    @Override
    public boolean isAvailable(Context context) {
        return false;
    }

    @Override
    public void show(Context context, String param) {
    }
}
