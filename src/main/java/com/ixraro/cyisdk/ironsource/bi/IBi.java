package com.ixraro.cyisdk.ironsource.bi;

import android.content.Context;

/**
 * 广告相关事件的统计接口，每个统计平台实现一份
 */
public interface IBi {

    /**
     * 点击观看广告
     */
    void watchAdClick(Context context, String placementName);

    /**
     * 广告加载成功
     */
    void loadingAd(Context context, String adId, String placementName, String source);

    /**
     * 广告加载失败
     */
    void loadingAdFail(Context context, String placementName, String source, String errorCode);

    /**
     * 广告观看完成
     */
    void watchAdComplete(Context context, String adId, String placementName, String source);

    /**
     * 广告加载流水
     */
    void watchAdRevenue(Context context, String adId, double revenue, String placementName, String source);
}
