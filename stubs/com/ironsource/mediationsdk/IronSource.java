// Stand-in for the IronSource (LevelPlay) mediation SDK: init reports complete and loads one
// rewarded video (onAdAvailable); showRewardedVideo plays it (onAdOpened, onAdRewarded, onAdClosed
// for the placement) and uses it up, or fires onAdShowFailed when none is loaded. Listener calls
// are delivered on the main looper. Everything else is only logged.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IronSource {
    private static final String TAG = "IronSource";

    private static final String DEFAULT_PLACEMENT = "DefaultRewardedVideo";
    /** Error code of onAdShowFailed when no rewarded video is loaded. */
    private static final int ERROR_NO_AD_LOADED = 1;

    public enum AD_UNIT {
        REWARDED_VIDEO,
        INTERSTITIAL,
        BANNER
    }

    private static LevelPlayRewardedVideoListener rewardedVideoListener;
    /** The loaded rewarded video, null when none is ready. */
    private static AdInfo loadedRewardedVideo;

    public static void setMetaData(String key, String value) {
        Log.i(TAG, "setMetaData: " + key + " = " + value);
    }

    public static void setMetaData(String key, List<String> values) {
        Log.i(TAG, "setMetaData: " + key + " = " + values);
    }

    public static void setAdaptersDebug(boolean enabled) {
        Log.i(TAG, "setAdaptersDebug: " + enabled);
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "setUserId: " + userId);
    }

    public static void setConsent(boolean consent) {
        Log.i(TAG, "setConsent: " + consent);
    }

    public static void init(Context context, String appKey, final InitializationListener listener, AD_UNIT... adUnits) {
        Log.i(TAG, "init: appKey=" + appKey + ", adUnits=" + Arrays.toString(adUnits));
        final boolean loadRewardedVideo = Arrays.asList(adUnits).contains(AD_UNIT.REWARDED_VIDEO);
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onInitializationComplete();
            if (loadRewardedVideo) {
                loadedRewardedVideo = new AdInfo(UUID.randomUUID().toString(), "ironSource", 0.01);
                Log.i(TAG, "rewarded video loaded: " + loadedRewardedVideo);
                if (rewardedVideoListener != null) {
                    rewardedVideoListener.onAdAvailable(loadedRewardedVideo);
                }
            }
        });
    }

    public static void launchTestSuite(Context context) {
        Log.i(TAG, "launchTestSuite");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "onResume: " + activity);
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause: " + activity);
    }

    public static boolean isRewardedVideoAvailable() {
        return loadedRewardedVideo != null;
    }

    public static void showRewardedVideo() {
        showRewardedVideo(DEFAULT_PLACEMENT);
    }

    /**
     * The SDK keeps loading rewarded videos by itself, but here the video is used up and no other
     * loads until init runs again, and onAdUnavailable is never fired.
     */
    public static void showRewardedVideo(final String placementName) {
        Log.i(TAG, "showRewardedVideo: " + placementName);
        final LevelPlayRewardedVideoListener listener = rewardedVideoListener;
        final AdInfo adInfo = loadedRewardedVideo;
        loadedRewardedVideo = null;
        if (listener == null) {
            return;
        }
        // Opened, rewarded and closed always come in this order in one main-looper turn, whereas
        // the SDK may deliver the reward before or after the close; onAdClicked is never fired.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adInfo == null) {
                listener.onAdShowFailed(new IronSourceError(ERROR_NO_AD_LOADED, "No rewarded video loaded"),
                        new AdInfo("", "", 0));
                return;
            }
            // The reward name and amount are fixed here rather than read from the placement's
            // setup.
            Placement placement = new Placement(0, placementName, "reward", 1);
            listener.onAdOpened(adInfo);
            listener.onAdRewarded(placement, adInfo);
            listener.onAdClosed(adInfo);
        });
    }

    public static void setLevelPlayRewardedVideoListener(LevelPlayRewardedVideoListener listener) {
        Log.i(TAG, "setLevelPlayRewardedVideoListener");
        rewardedVideoListener = listener;
    }

    public static void clearRewardedVideoServerParameters() {
        Log.i(TAG, "clearRewardedVideoServerParameters");
    }

    public static void setRewardedVideoServerParameters(Map<String, String> parameters) {
        Log.i(TAG, "setRewardedVideoServerParameters: " + parameters);
    }
}
