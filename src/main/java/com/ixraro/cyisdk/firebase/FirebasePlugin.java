/*
 * Exposes Firebase features to the SDK's plugin dispatcher: initialisation, push registration,
 * token lookup and purchase reporting. initPlugin hands initialisation to GcmManager and relays
 * its result to the callback given to the constructor. startPlugin routes calls addressed to
 * "FirebasePlugin" by method name and answers through the per-call callback, except for pay, which
 * sends an order event through MBILogManager once the Firebase instance ID arrives. onDestory
 * passes teardown on to GcmManager.
 */
package com.ixraro.cyisdk.firebase;

import android.content.Context;
import android.text.TextUtils;

import com.ixraro.cyisdk.account.manager.AccountManager;
import com.ixraro.cyisdk.appsflyer.CYAppsFlyer;
import com.ixraro.cyisdk.core.callback.ISDKCallback;
import com.ixraro.cyisdk.core.callback.ISDKStringCallback;
import com.ixraro.cyisdk.core.exception.ISDKException;
import com.ixraro.cyisdk.core.plugin.CYPluginModule;
import com.ixraro.cyisdk.core.utils.AppInfoUtil;
import com.ixraro.cyisdk.core.utils.ClassExecuteUtils;
import com.ixraro.cyisdk.core.utils.LogUtil;
import com.ixraro.cyisdk.gcm.manager.GcmManager;
import com.ixraro.cyisdk.mbi.manager.MBILogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebasePlugin extends CYPluginModule {
    public FirebasePlugin(Context context, ISDKStringCallback<String> callback) {
        super(context, callback);
    }

    @Override
    public void initPlugin() {
        super.initPlugin();
        LogUtil.d("FirebasePlugin init start");
        GcmManager.getInstance().initFirebabe(mContext, new ISDKStringCallback<String>() {
            @Override
            public void finish(String result) {
                LogUtil.d("FirebasePlugin initPlugin result: " + result);
                // mCallback is the callback from the constructor; the result string from
                // GcmManager is passed through unchanged.
                mCallback.finish(result);
            }
        });
    }

    @Override
    public void startPlugin(String pluginName, String methodName, String param,
            final ISDKStringCallback<String> callback) {
        super.startPlugin(pluginName, methodName, param, callback);
        // Calls for other plugins are ignored without invoking the callback. methodName must not
        // be null, because a switch on a null String throws NullPointerException.
        if (!TextUtils.isEmpty(pluginName) && pluginName.equals("FirebasePlugin")) {
            LogUtil.d("FirebasePlugin startPlugin pluginName: " + pluginName + ", methodName: " + methodName
                    + ", param: " + param);
            switch (methodName) {
                case "callGCM":
                    GcmManager.getInstance().callGCM(mContext, new ISDKStringCallback<String>() {
                        @Override
                        public void finish(String status) {
                            LogUtil.d("FirebasePlugin callGCM result: " + status);
                            callback.finish(status);
                        }
                    });
                    break;
                case "getFirebaseToken":
                    // The callback always gets a JSON string: {"status":"success","token":...} on
                    // success, or status "failed" with an empty token and the exception text under
                    // "message".
                    GcmManager.getInstance().getToken(mContext, new ISDKCallback<String>() {
                        @Override
                        public void onSuccess(String data) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("status", "success");
                                jsonObject.put("token", data);
                            } catch (JSONException e) {
                                // 现在不会走这里
                            }
                            callback.finish(jsonObject.toString());
                        }

                        @Override
                        public void onError(ISDKException ex) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("status", "failed");
                                jsonObject.put("token", "");
                                jsonObject.put("message", ex.toString());
                            } catch (JSONException e) {
                                // 现在不会走这里
                            }
                            callback.finish(jsonObject.toString());
                        }
                    });
                    break;
                // The pay case never calls the callback. param must be a JSON object holding
                // orderId, goodsId and goodsPrice; missing keys become "" through optString, and
                // malformed JSON is only logged, so no event is sent.
                case "pay":
                    JSONObject json = null;
                    try {
                        json = new JSONObject(param);
                        String orderId = json.optString("orderId");
                        String goodsId = json.optString("goodsId");
                        String goodsPrice = json.optString("goodsPrice");
                        payEvent(orderId, goodsId, goodsPrice);
                    } catch (JSONException e) {
                        LogUtil.e("JSONException: " + e.getMessage());
                    }
                    break;
                // Unknown method names do nothing and leave the callback uncalled.
                default:
                    break;
            }
        }
    }
    private void payEvent(String orderId, String goodsId, String goodsPrice) {
        LogUtil.d("FirebasePlugin payEvent orderId: " + orderId + " goodsId: " + goodsId + " goodsPrice: " + goodsPrice);
        // 获取FIREBASE ID
        ISDKFirebase.getFirebaseInstancID(mContext, new ISDKStringCallback<String>() {
            @Override
            public void finish(String firebaseId) {
                // The AppsFlyer ID is included only when ClassExecuteUtils.isClass accepts the
                // configured AppsFlyer plugin name; otherwise "" is sent. The account ID is read
                // when the Firebase ID arrives, not when pay was called.
                if (ClassExecuteUtils.isClass(AppInfoUtil.getAppsFlyerPluginName())) {
                    // 推送pay 事件
                    MBILogManager.sendOrderEvent(mContext, AccountManager.isdk_accountInfo.getCyId(), orderId, goodsId,
                            goodsPrice, CYAppsFlyer.getAppsFlyerId(mContext), firebaseId);
                } else {
                    // 推送pay 事件
                    MBILogManager.sendOrderEvent(mContext, AccountManager.isdk_accountInfo.getCyId(), orderId, goodsId,
                            goodsPrice, "", firebaseId);
                }
            }
        });
    }
    @Override
    public void onDestory(Context context) {
        super.onDestory(context);
        GcmManager.getInstance().onDestory(context);
    }
}
