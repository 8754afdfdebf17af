/*
 * Connects IronSource rewarded video to the SDK's callback and analytics. registerAdListener
 * installs a LevelPlay listener that forwards each event through callbackData, and some events are
 * also reported through BiFactory. show parses a JSON parameter, sets server-side user parameters,
 * reports the click and then asks IronSource to show. currentPlacementName and placementMap are
 * shared state: show sets the name, onAdOpened maps the auction id to it, onAdShowFailed reads it,
 * and onAdClosed resets both. The listener has to be registered before show for events to reach
 * the callback.
 */
package com.ixraro.cyisdk.ironsource.ad;

import android.content.Context;
import android.text.TextUtils;

import com.ixraro.cyisdk.core.callback.ISDKStringCallback;
import com.ixraro.cyisdk.core.utils.AppInfoUtil;
import com.ixraro.cyisdk.core.utils.LogUtil;
import com.ixraro.cyisdk.ironsource.bi.BiFactory;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 激励视频广告
 */
public class RewardAd extends AbsAd {

    @Override
    public void registerAdListener(final Context context, final ISDKStringCallback<JSONObject> callback) {
        LogUtil.i("注册激励视频回调监听");
        IronSource.setLevelPlayRewardedVideoListener(new LevelPlayRewardedVideoListener() {

            @Override
            public void onAdAvailable(AdInfo adInfo) {
                // adInfo.toString() is handed to callbackData as JSON text, so this event reaches
                // the callback only if that string parses as a JSON object. The same holds for
                // every event below that passes adInfo.
                LogUtil.i("激励视频广告可用(onAdAvailable); adInfo = " + adInfo.toString() + ", currentThread = " + Thread.currentThread().getName());
                String action = "onAdAvailable";
                callbackData(callback, action, "", adInfo.toString(), "");
            }

            @Override
            public void onAdUnavailable() {
                LogUtil.i("激励视频广告不可用(onAdUnavailable), currentThread = " + Thread.currentThread().getName());
                String action = "onAdUnavailable";
                // Every part is empty, so the callback gets only the action plus three empty
                // objects.
                callbackData(callback, action, "", "", "");
            }

            @Override
            public void onAdOpened(AdInfo adInfo) {
                LogUtil.i("激励视频广告打开（onAdOpened）; adInfo = " + adInfo.toString() + ", currentThread = " + Thread.currentThread().getName());
                // Stores the placement name under this auction id, so a later show failure for the
                // same auction reports the placement it was opened under.
                placementMap.put(adInfo.getAuctionId(), currentPlacementName);
                // The open is what gets reported as the load-success analytics event, with the
                // auction id as the ad id.
                BiFactory.getInstance().loadingAdId(context, adInfo.getAuctionId(), currentPlacementName, adInfo.getAdNetwork());
                String action = "onAdOpened";
                callbackData(callback, action, "", adInfo.toString(), "");
            }

            @Override
            public void onAdShowFailed(IronSourceError error, AdInfo adInfo) {
                LogUtil.e("激励视频广告展示失败(onAdShowFailed); error = " + error.getErrorMessage() + "; adInfo = " + adInfo.toString() + ", currentThread = " + Thread.currentThread().getName());
                // An auction that was never opened has no entry in placementMap, so the placement
                // of the last show() is reported.
                BiFactory.getInstance().loadingAdFail(context, placementMap.containsKey(adInfo.getAuctionId()) ? placementMap.get(adInfo.getAuctionId()) : currentPlacementName, adInfo.getAdNetwork(), error.getErrorCode() + "");
                String action = "onAdShowFailed";
                // The error part carries errorCode and errorMessage. If a put fails, whatever was
                // added before it is still sent.
                JSONObject errorJson = new JSONObject();
                try {
                    errorJson.put("errorCode", error.getErrorCode());
                    errorJson.put("errorMessage", error.getErrorMessage());
                } catch (JSONException e) {
                    LogUtil.e(e);
                }
                callbackData(callback, action, "", adInfo.toString(), errorJson.toString());
            }

            @Override
            public void onAdClicked(Placement placement, AdInfo adInfo) {
                LogUtil.i("激励视频广告点击(onAdClicked); adInfo = " + adInfo.toString() + ", currentThread = " + Thread.currentThread().getName());
                String action = "onAdClicked";
                // The placement part copies four fields from the SDK Placement. Fields added
                // before a failed put are kept.
                JSONObject placementJson = new JSONObject();
                try {
                    placementJson.put("placementName", placement.getPlacementName());
                    placementJson.put("placementId", placement.getPlacementId());
                    placementJson.put("rewardName", placement.getRewardName());
                    placementJson.put("rewardAmount", placement.getRewardAmount());
                } catch (JSONException e) {
                    LogUtil.e(e);
                }
                callbackData(callback, action, placementJson.toString(), adInfo.toString(), "");
            }

            @Override
            public void onAdRewarded(Placement placement, AdInfo adInfo) {
                LogUtil.i("激励视频广告奖励(onAdRewarded); placement = " + placement.toString()
                        + ", adInfo = " + adInfo.toString() + ", currentThread = " + Thread.currentThread().getName());

                // Completion and revenue use the placement name from the event's own Placement,
                // not currentPlacementName.
                BiFactory.getInstance().watchAdComplete(context, adInfo.getAuctionId(), placement.getPlacementName(), adInfo.getAdNetwork());
                BiFactory.getInstance().watchAdRevenue(context, adInfo.getAuctionId(), adInfo.getRevenue(), placement.getPlacementName(), adInfo.getAdNetwork());

                String action = "onAdRewarded";
                JSONObject placementJson = new JSONObject();
                try {
                    placementJson.put("placementName", placement.getPlacementName());
                    placementJson.put("placementId", placement.getPlacementId());
                    placementJson.put("rewardName", placement.getRewardName());
                    placementJson.put("rewardAmount", placement.getRewardAmount());
                } catch (JSONException e) {
                    LogUtil.e(e);
                }
                callbackData(callback, action, placementJson.toString(), adInfo.toString(), "");

            }

            @Override
            public void onAdClosed(AdInfo adInfo) {
                LogUtil.i("激励视频广告关闭(onAdClosed); adInfo = " + adInfo.toString() + ", currentThread = " + Thread.currentThread().getName());
                String action = "onAdClosed";
                callbackData(callback, action, "", adInfo.toString(), "");
                // Resetting after close means a later show with no placementName leaves the name
                // "". For example, show with "A", close, then show with {} makes the next open
                // report an empty placement.
                currentPlacementName = "";
                placementMap.clear();
            }
        });

    }

    @Override
    public void show(Context context, String param) {
        LogUtil.i("展示激励视频广告; param = " + param + ", currentThread = " + Thread.currentThread().getName());
        // A null or empty parameter is logged and ignored, so nothing is shown or reported.
        if (TextUtils.isEmpty(param)) {
            LogUtil.e("IronsourcePlugin show param is empty");
            return;
        }
        try {
            JSONObject asJson = new JSONObject(param);
            // optString returns "" for a missing key, so a parameter without placementName takes
            // the default-placement branch below, and missing user fields are sent as "".
            String placementName = asJson.optString("placementName");
            String userId = asJson.optString("userId");
            String roleId = asJson.optString("roleId");
            String serverId = asJson.optString("serverId");
            String pushInfo = asJson.optString("pushInfo");
            // The server parameters are set before showing so that they apply to this show.
            sendPostUserInfo(userId, roleId, serverId, pushInfo);

            BiFactory.getInstance().watchAdClick(context, placementName);

            if (TextUtils.isEmpty(placementName)) {
                // With no name, the SDK's default placement is used and currentPlacementName keeps
                // its previous value.
                IronSource.showRewardedVideo();
            } else {
                currentPlacementName = placementName;
                IronSource.showRewardedVideo(placementName);
            }
        } catch (JSONException e) {
            LogUtil.e("展示激励视频广告异常：" + e);
        }
    }

    @Override
    public boolean isAvailable(Context context) {
        boolean available = IronSource.isRewardedVideoAvailable();
        LogUtil.i("激励视频广告是否可用：" + available);
        return available;
    }

    private String currentPlacementName = "";
    /**
     * Maps an auction id to the placement name that was current when that ad opened. It is emptied
     * on every close.
     */
    private final Map<String, String> placementMap = new HashMap<>();

    private void sendPostUserInfo(String userId, String roleId, String serverId, String pushInfo) {
        String appKey = AppInfoUtil.getAppKey();
        String channelId = AppInfoUtil.getChannelID();
        Map<String, String> map = new HashMap<>();
        map.put("app_key", appKey);
        map.put("channel_id", channelId);
        map.put("user_id", userId);
        map.put("role_id", roleId);
        map.put("server_id", serverId);
        map.put("push_info", pushInfo);
        // Clearing first ensures that keys from an earlier show do not stay alongside the new set.
        IronSource.clearRewardedVideoServerParameters();
        IronSource.setRewardedVideoServerParameters(map);
    }
}
