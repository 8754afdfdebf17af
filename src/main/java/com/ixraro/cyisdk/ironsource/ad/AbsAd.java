/*
 * Defines what every ad type provides: a listener that forwards ad events to a caller's callback,
 * an availability check, and a show call that takes a string parameter. callbackData is shared by
 * all subclasses, and their listeners call it to pack one event into a single JSON object for the
 * callback. Each of the three parts is passed in as JSON object text, or as an empty string when
 * that part has nothing to report.
 */
package com.ixraro.cyisdk.ironsource.ad;

import android.content.Context;
import android.text.TextUtils;

import com.ixraro.cyisdk.core.callback.ISDKStringCallback;
import com.ixraro.cyisdk.core.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsAd {

    /**
     * 广告监听
     *
     * @param context  上下文
     * @param callback 回调
     */
    public abstract void registerAdListener(final Context context, final ISDKStringCallback<JSONObject> callback);

    /**
     * 广告是否可用
     */
    public abstract boolean isAvailable(Context context);

    /**
     * 展示广告
     *
     * @param context 上下文
     * @param param   参数
     */
    public abstract void show(Context context, String param);

    /**
     * 回调数据
     *
     * @param callback  回调
     * @param action    回调的事件名称
     * @param placement 广告位数据（不是空的话就是json）
     * @param adInfo    广告信息数据（不是空的话就是json）
     * @param error     错误信息数据（不是空的话就是json）
     */
    public void callbackData(ISDKStringCallback<JSONObject> callback, String action,
                             String placement, String adInfo, String error) {
        // A null callback is only logged, so no JSON is built and nothing is delivered.
        if (callback == null) {
            LogUtil.e("callback is null");
            return;
        }

        // On success the delivered object holds the keys action, placement, adInfo and error. A
        // null or empty part becomes an empty object, so receivers can read all three nested
        // objects without null checks.
        JSONObject data = new JSONObject();
        try {
            data.put("action", action);

            JSONObject placementJson;
            if (TextUtils.isEmpty(placement)) {
                placementJson = new JSONObject();
            } else {
                // Non-empty text must parse as a JSON object. Otherwise the JSONException jumps to
                // the catch and the callback is never called. For example, adInfo "abc" drops the
                // whole event.
                placementJson = new JSONObject(placement);
            }
            data.put("placement", placementJson);

            JSONObject adInfoJson;
            if (TextUtils.isEmpty(adInfo)) {
                adInfoJson = new JSONObject();
            } else {
                adInfoJson = new JSONObject(adInfo);
            }
            data.put("adInfo", adInfoJson);

            JSONObject errorJson;
            if (TextUtils.isEmpty(error)) {
                errorJson = new JSONObject();
            } else {
                errorJson = new JSONObject(error);
            }
            data.put("error", errorJson);

            callback.finish(data);
        } catch (JSONException e) {
            LogUtil.e(e);
        }
    }
}
