/*
 * Wires the IronSource mediation SDK into the app. init resolves an app key and registers
 * listeners on the interstitial, rewarded and banner ad objects from AdFactory. It then pushes
 * privacy and per-network metadata from the IronSource config held by UpdateInfoManager, and last
 * starts the SDK for those three ad units. isAvailable and show only dispatch by AdType to the
 * matching AdFactory object. The class keeps no state of its own; everything lives in the
 * IronSource SDK, AdFactory and UpdateInfoManager.
 */
package com.ixraro.cyisdk.ironsource;

import android.content.Context;
import android.text.TextUtils;

import com.ixraro.cyisdk.core.callback.ISDKStringCallback;
import com.ixraro.cyisdk.core.config.UpdateInfoManager;
import com.ixraro.cyisdk.core.utils.AppInfoUtil;
import com.ixraro.cyisdk.core.utils.LogUtil;
import com.ixraro.cyisdk.core.utils.SPUtils;
import com.ixraro.cyisdk.ironsource.ad.AdFactory;
import com.ixraro.cyisdk.ironsource.ad.AdType;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.sdk.InitializationListener;

import java.util.List;

public class AdManager {
    /**
     * The callback is only handed to each ad object's registerAdListener; this method never calls
     * it directly. If neither source yields an app key, init logs and returns before any listener
     * is registered or any metadata is set.
     */
    public static void init(Context context, ISDKStringCallback callback) {
        // The remote config key wins. AppInfoUtil's key is used only when the config one is null
        // or empty, since TextUtils.isEmpty treats both the same.
        String appkey = UpdateInfoManager.getInstance().getIronSourceConfig().getAppkey();
        if (TextUtils.isEmpty(appkey)) {
            appkey = AppInfoUtil.getIronsourceAppkey();
        }
        if (TextUtils.isEmpty(appkey)) {
            LogUtil.e("appkey is empty");
            return;
        }
        LogUtil.i("appkey = " + appkey + ", currentThread = " + Thread.currentThread().getName());
        // release type 1 means a debug build
        boolean isDebug = AppInfoUtil.getReleaseType() == 1;
        LogUtil.i("isDebug = " + isDebug);


        // Registration happens before IronSource.init, so these listeners are already in place for
        // any events the SDK raises once it starts.
        AdFactory.getInstance().createInterstitialAd().registerAdListener(context, callback);
        AdFactory.getInstance().createRewardAd().registerAdListener(context, callback);
        AdFactory.getInstance().createBannerAd().registerAdListener(context, callback);

        // Debug builds enable the test suite metadata and adapter debugging here, and the same
        // flag opens the test suite once initialization completes.
        if (isDebug) {
            IronSource.setMetaData("is_test_suite", "enable");
            IronSource.setAdaptersDebug(true);
        }

        // Sets the IronSource user id to the value SPUtils.getCYIDSP returns for this context,
        // before init is requested.
        IronSource.setUserId(SPUtils.getCYIDSP(context));

        // ad channel try init
        initAdChannel();

        // Ironsource configuration
        initIronsourceConsent();

        // Consent and every network metadata value are set above this call. Only the interstitial,
        // rewarded video and banner units are initialized, matching the three ad objects
        // registered earlier.
        IronSource.init(context, appkey, new InitializationListener() {
            @Override
            public void onInitializationComplete() {
                LogUtil.i("IronSource init success");
                // isDebug is effectively final, so the anonymous listener can read it after init
                // has returned.
                if (isDebug) {
                    IronSource.launchTestSuite(context);
                }
            }
        }, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.BANNER);
        // Integration validation runs in every build type, not only in debug ones.
        IntegrationHelper.validateIntegration(context);
    }

    /**
     * Each privacy setting is sent only when its config value is non-empty, so an unset value
     * leaves the SDK untouched. Consent is the only one turned into a boolean: exactly "true"
     * gives true, while "TRUE" or anything else gives false, because equals is case-sensitive. The
     * other settings are passed through as raw strings.
     */
    private static void initIronsourceConsent() {
        if (!TextUtils.isEmpty(UpdateInfoManager.getInstance().getIronSourceConfig().getIronSource_Consent())) {
            IronSource.setConsent(UpdateInfoManager.getInstance().getIronSourceConfig().getIronSource_Consent().equals("true"));
        }
        if(!TextUtils.isEmpty(UpdateInfoManager.getInstance().getIronSourceConfig().getIronSource_DoNotSell())) {
            IronSource.setMetaData("do_not_sell", UpdateInfoManager.getInstance().getIronSourceConfig().getIronSource_DoNotSell());
        }
        if (!TextUtils.isEmpty(UpdateInfoManager.getInstance().getIronSourceConfig().getIronSource_DeviceIdOptout())) {
                IronSource.setMetaData("is_deviceid_optout", UpdateInfoManager.getInstance().getIronSourceConfig().getIronSource_DeviceIdOptout());
        }
        if(!TextUtils.isEmpty(UpdateInfoManager.getInstance().getIronSourceConfig().getIronSource_IsChildDirected())) {
            IronSource.setMetaData("is_child_directed", UpdateInfoManager.getInstance().getIronSourceConfig().getIronSource_IsChildDirected());
        }
        if (!TextUtils.isEmpty(UpdateInfoManager.getInstance().getIronSourceConfig().getIronSource_GoogleFamilySelfCertifiedSDKS())) {
            IronSource.setMetaData("Google_Family_Self_Certified_SDKS", UpdateInfoManager.getInstance().getIronSourceConfig().getIronSource_GoogleFamilySelfCertifiedSDKS());
        }
    }

    /**
     * Logs the whole config, then sends per-network flags as IronSource metadata under the
     * network-prefixed keys. Every value except AdMob_MaxContentRating is skipped when it is null
     * or empty.
     */
    private static void initAdChannel() {
        LogUtil.i("IronSourceConfig = " + UpdateInfoManager.getInstance().getIronSourceConfig().toString());
        if (!TextUtils.isEmpty(UpdateInfoManager.getInstance().getIronSourceConfig().getAppLovin_AgeRestrictedUser())) {
            IronSource.setMetaData("AppLovin_AgeRestrictedUser", UpdateInfoManager.getInstance().getIronSourceConfig().getAppLovin_AgeRestrictedUser());
        }
        if (!TextUtils.isEmpty(UpdateInfoManager.getInstance().getIronSourceConfig().getBidMachine_COPPA())) {
            IronSource.setMetaData("BidMachine_COPPA", UpdateInfoManager.getInstance().getIronSourceConfig().getBidMachine_COPPA());
        }
        if (!TextUtils.isEmpty(UpdateInfoManager.getInstance().getIronSourceConfig().getChartboost_Coppa())) {
            IronSource.setMetaData("Chartboost_Coppa", UpdateInfoManager.getInstance().getIronSourceConfig().getChartboost_Coppa());
        }
        if (!TextUtils.isEmpty(UpdateInfoManager.getInstance().getIronSourceConfig().getAdMob_TFCD())) {
            IronSource.setMetaData("AdMob_TFCD", UpdateInfoManager.getInstance().getIronSourceConfig().getAdMob_TFCD());
        }
        if (!TextUtils.isEmpty(UpdateInfoManager.getInstance().getIronSourceConfig().getAdMob_TFUA())) {
            IronSource.setMetaData("AdMob_TFUA", UpdateInfoManager.getInstance().getIronSourceConfig().getAdMob_TFUA());
        }
        // Unlike its neighbours, this value has no empty check, so a null or empty rating is
        // passed to setMetaData as it is.
        IronSource.setMetaData("AdMob_MaxContentRating", UpdateInfoManager.getInstance().getIronSourceConfig().getAdMob_MaxContentRating());
        // The content mapping is a list, so it goes through the List overload of setMetaData. It
        // is sent only when it is non-null and has at least one entry.
        List<String> listResult = UpdateInfoManager.getInstance().getIronSourceConfig().getGoogle_Content_Mapping();
        if (listResult != null && !listResult.isEmpty()) {
            IronSource.setMetaData("Google_Content_Mapping", listResult);
        }
        if (!TextUtils.isEmpty(UpdateInfoManager.getInstance().getIronSourceConfig().getDT_IsChild())) {
            IronSource.setMetaData("DT_IsChild", UpdateInfoManager.getInstance().getIronSourceConfig().getDT_IsChild());
        }
        if (!TextUtils.isEmpty(UpdateInfoManager.getInstance().getIronSourceConfig().getDT_COPPA())) {
            IronSource.setMetaData("DT_COPPA", UpdateInfoManager.getInstance().getIronSourceConfig().getDT_COPPA());
        }
        if (!TextUtils.isEmpty(UpdateInfoManager.getInstance().getIronSourceConfig().getHyprMX_ageRestricted())) {
            IronSource.setMetaData("HyprMX_ageRestricted", UpdateInfoManager.getInstance().getIronSourceConfig().getHyprMX_ageRestricted());
        }
        if (!TextUtils.isEmpty(UpdateInfoManager.getInstance().getIronSourceConfig().getInMobi_AgeRestricted())) {
            IronSource.setMetaData("InMobi_AgeRestricted", UpdateInfoManager.getInstance().getIronSourceConfig().getInMobi_AgeRestricted());
        }
        if (!TextUtils.isEmpty(UpdateInfoManager.getInstance().getIronSourceConfig().getVungle_coppa())) {
            IronSource.setMetaData("Vungle_coppa", UpdateInfoManager.getInstance().getIronSourceConfig().getVungle_coppa());
        }
        String meta = UpdateInfoManager.getInstance().getIronSourceConfig().getMeta_IS_CacheFlag();
        if (!TextUtils.isEmpty(meta)) {
            IronSource.setMetaData("Meta_IS_CacheFlag", meta);
        }
        if(!TextUtils.isEmpty(UpdateInfoManager.getInstance().getIronSourceConfig().getMETA_Mixed_Audience())) {
            IronSource.setMetaData("META_Mixed_Audience", UpdateInfoManager.getInstance().getIronSourceConfig().getMETA_Mixed_Audience());
        }
        if (!TextUtils.isEmpty(UpdateInfoManager.getInstance().getIronSourceConfig().getMintegral_COPPA())) {
            IronSource.setMetaData("Mintegral_COPPA", UpdateInfoManager.getInstance().getIronSourceConfig().getMintegral_COPPA());
        }
        if (!TextUtils.isEmpty(UpdateInfoManager.getInstance().getIronSourceConfig().getMoloco_COPPA())) {
            IronSource.setMetaData("Moloco_COPPA", UpdateInfoManager.getInstance().getIronSourceConfig().getMoloco_COPPA());
        }
        // Pangle is the only flag that is translated. "true" in any letter case becomes "1", and
        // any other non-empty value becomes "0"; for example "True" gives "1" and "yes" gives "0".
        String pangleCoppa = UpdateInfoManager.getInstance().getIronSourceConfig().getPangle_COPPA();
        if (!TextUtils.isEmpty(pangleCoppa)) {
            IronSource.setMetaData("Pangle_COPPA", pangleCoppa.equalsIgnoreCase("true") ? "1" : "0");
        }
        if (!TextUtils.isEmpty(UpdateInfoManager.getInstance().getIronSourceConfig().getUnityAds_coppa())) {
            IronSource.setMetaData("UnityAds_coppa", UpdateInfoManager.getInstance().getIronSourceConfig().getUnityAds_coppa());
        }
        if (!TextUtils.isEmpty(UpdateInfoManager.getInstance().getIronSourceConfig().getYandex_COPPA())) {
            IronSource.setMetaData("Yandex_COPPA", UpdateInfoManager.getInstance().getIronSourceConfig().getYandex_COPPA());
        }
    }

    /**
     * Returns whatever the AdFactory object for the type reports. Any AdType without a case here
     * gives false.
     */
    public static boolean isAvailable(Context context, AdType adType) {
        switch (adType) {
            case REWARDED_VIDEO:
                return AdFactory.getInstance().createRewardAd().isAvailable(context);
            case INTERSTITIAL:
                return AdFactory.getInstance().createInterstitialAd().isAvailable(context);
            case BANNER:
                return AdFactory.getInstance().createBannerAd().isAvailable(context);
            default:
                return false;
        }
    }

    /**
     * Passes params unchanged to the matching ad object's show, and does nothing for other types.
     * It does not check availability itself; IronsourcePlugin checks that first.
     */
    public static void show(Context context, AdType adType, String params) {
        LogUtil.i("AdManager show adType: " + adType + " params: " + params +", currentThread = "+Thread.currentThread().getName());
        switch (adType) {
            case REWARDED_VIDEO:
                AdFactory.getInstance().createRewardAd().show(context, params);
                break;
            case INTERSTITIAL:
                AdFactory.getInstance().createInterstitialAd().show(context, params);
                break;
            case BANNER:
                AdFactory.getInstance().createBannerAd().show(context, params);
                break;
            default:
                break;
        }
    }
}
