/*
 * Hands out one shared reward, interstitial and banner ad object. getInstance builds the factory
 * on its first call, and each create method returns the same field every time, so all callers
 * share that ad's state.
 */
package com.ixraro.cyisdk.ironsource.ad;

/**
 * 广告对象工厂。每种类型只有一个对象，每次 create 都返回它：RewardAd 在 show 和监听回调之间保存广告位。
 */
public class AdFactory {

    /**
     * Tests set this field to null by reflection to get a new factory with new ad objects.
     */
    private static AdFactory INSTANCE;

    private final AbsAd rewardAd = new RewardAd();
    private final AbsAd interstitialAd = new InterstitialAd();
    private final AbsAd bannerAd = new BannerAd();

    public static AdFactory getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AdFactory();
        }
        return INSTANCE;
    }

    /**
     * 激励视频广告
     */
    public AbsAd createRewardAd() {
        return rewardAd;
    }

    /**
     * 插屏广告
     */
    public AbsAd createInterstitialAd() {
        return interstitialAd;
    }

    /**
     * banner广告
     */
    public AbsAd createBannerAd() {
        return bannerAd;
    }
}
