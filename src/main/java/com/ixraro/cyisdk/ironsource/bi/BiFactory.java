/*
 * Sends each ad analytics call to every reporter in its list, AppsflyerBi and then FirebaseBi,
 * after logging the call once. Callers get the shared instance through getInstance and never touch
 * the reporters directly. Each public method matches one IBi method with the same arguments;
 * loadingAdId forwards to loadingAd.
 */
package com.ixraro.cyisdk.ironsource.bi;

import android.content.Context;

import com.ixraro.cyisdk.core.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 工厂类，只给外边的调用，不需要处理AppsflyerBi、FirebaseBi的空不为空
 */
public class BiFactory {

    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static BiFactory INSTANCE;

    /**
     * Reporters are called in the order they were added. An exception thrown by one ends that
     * loop, so the reporters after it miss that event.
     */
    private final List<IBi> list = new ArrayList<>();

    public static BiFactory getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BiFactory();
        }
        return INSTANCE;
    }

    /**
     * The constructor is public, so calling new directly builds a separate instance with its own
     * reporter list, apart from the shared one.
     */
    public BiFactory() {
        list.add(new AppsflyerBi());
        list.add(new FirebaseBi());
    }

    /**
     * 点击观看广告
     */
    public void watchAdClick(Context context, String placementName) {
        LogUtil.i("watchAdClick; placementName = " + placementName);
        for (IBi bi : list) {
            bi.watchAdClick(context, placementName);
        }
    }

    /**
     * 广告加载成功
     */
    public void loadingAdId(Context context, String adId, String placementName, String source) {
        LogUtil.i("loadingAdId; actionId = " + adId + "; placementName = " + placementName + "; source = " + source);
        for (IBi bi : list) {
            bi.loadingAd(context, adId, placementName, source);
        }
    }

    /**
     * 广告加载失败
     */
    public void loadingAdFail(Context context, String placementName, String source, String errorCode) {
        LogUtil.i("loadingAdFail; placementName = " + placementName + "; source = " + source + "; errorCode = " + errorCode);
        for (IBi bi : list) {
            bi.loadingAdFail(context, placementName, source, errorCode);
        }
    }

    /**
     * 广告观看完成
     */
    public void watchAdComplete(Context context, String adId, String placementName, String source) {
        LogUtil.i("watchAdComplete; actionId = " + adId + "; placementName = " + placementName + "; source = " + source);
        for (IBi bi : list) {
            bi.watchAdComplete(context, adId, placementName, source);
        }
    }

    /**
     * 广告加载流水
     */
    public void watchAdRevenue(Context context, String adId, double revenue, String placementName, String source) {
        LogUtil.i("watchAdRevenue; actionId = " + adId + "; revenue = " + revenue + "; placementName = " + placementName + "; source = " + source);
        // Revenue is passed through unchanged, and each reporter attaches its own currency label.
        for (IBi bi : list) {
            bi.watchAdRevenue(context, adId, revenue, placementName, source);
        }
    }

}
