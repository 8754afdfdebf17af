/*
 * Lists the three ad kinds: rewarded video, interstitial and banner.
 */
package com.ixraro.cyisdk.ironsource.ad;

/**
 * 广告类型
 */
public enum AdType {
    REWARDED_VIDEO,
    INTERSTITIAL,
    BANNER
}
