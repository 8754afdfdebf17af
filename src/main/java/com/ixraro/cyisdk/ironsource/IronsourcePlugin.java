/*
 * Exposes the IronSource ads to the plugin host as a CYPluginModule. startPlugin filters on the
 * plugin name and handles the "init" and "show" methods through AdManager, with "show" limited to
 * rewarded video. The callback given with "init" is kept in initCallback and receives every later
 * reply, including the one from a "show" with no ad ready, so replies can only arrive after
 * "init". Each reply is wrapped with a status code and posted to the main thread. onResume and
 * onPause are forwarded to IronSource using the stored context.
 */
package com.ixraro.cyisdk.ironsource;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixraro.cyisdk.core.callback.ISDKStringCallback;
import com.ixraro.cyisdk.core.plugin.CYPluginModule;
import com.ixraro.cyisdk.core.utils.LogUtil;
import com.ixraro.cyisdk.ironsource.ad.AdType;
import com.ironsource.mediationsdk.IronSource;

import org.json.JSONException;
import org.json.JSONObject;

public class IronsourcePlugin extends CYPluginModule {
    /**
     * Set only by the "init" call and null until then; handlerCallback drops replies while it is
     * null. A second "init" replaces it.
     */
    private ISDKStringCallback<String> initCallback;
    public IronsourcePlugin(Context context, ISDKStringCallback<String> callback) {
        super(context, callback);
    }

    @Override
    public void initPlugin() {
        super.initPlugin();
        LogUtil.d("IronsourcePlugin init start");
    }

    @Override
    public void startPlugin(String pluginName, String methodName, final String param, final ISDKStringCallback<String> callback) {
        super.startPlugin(pluginName, methodName, param, callback);
        LogUtil.i("IronsourcePlugin startPlugin; pluginName = " + pluginName + ", methodName = " + methodName + ", param = " + param+", currentThread = "+Thread.currentThread().getName());
        // Calls meant for another plugin name return silently, after the base class has already
        // seen them.
        if(TextUtils.isEmpty(pluginName) || !pluginName.equals("IronsourcePlugin")) {
            return;
        }
        if (TextUtils.isEmpty(methodName)) {
            LogUtil.e("methodName is empty");
            return;
        }
        switch (methodName) {
            case "init":
                // 初始化
                LogUtil.d("IronsourcePlugin init");
                // The anonymous callback reads this field when a reply arrives, not when it is
                // created. So a later "init" also redirects replies raised by listeners registered
                // by an earlier one.
                this.initCallback = callback;
                AdManager.init(mContext, new ISDKStringCallback<JSONObject>() {
                    @Override
                    public void finish(JSONObject response) {
                        handlerCallback(IronsourcePlugin.this.initCallback, response);
                    }
                });
                break;
            case "show":
                // 显示广告
                LogUtil.d("IronsourcePlugin show");
                // Only the rewarded video unit is checked. When it is not ready, a reply with
                // action onAdIsLoaded and status false goes to the init callback, not to the
                // callback passed with this call. For example, param {"placementName":"Home"}
                // yields data
                // {"action":"onAdIsLoaded","status":false,"placement":{"placementName":"Home"}}.
                if (AdManager.isAvailable(mContext, AdType.REWARDED_VIDEO)) {
                    AdManager.show(mContext, AdType.REWARDED_VIDEO, param);
                }else {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("action", "onAdIsLoaded");
                        data.put("status", false);
                        if(!TextUtils.isEmpty(param)) {
                            // A param that is not valid JSON throws here. The reply is then sent
                            // after the catch, without a placement.
                            JSONObject object = new JSONObject(param);
                            // optString returns "" for a missing key, so a param without
                            // placementName adds no placement object.
                            String placementName = object.optString("placementName");
                            if(!TextUtils.isEmpty(placementName)) {
                                JSONObject putObject = null;
                                try {
                                    putObject = new JSONObject().put("placementName", placementName);
                                    data.put("placement", putObject);
                                } catch (JSONException e) {
                                    LogUtil.e(e);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        LogUtil.e(e);
                    }
                    handlerCallback(this.initCallback, data);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds {"state_code":2000,"message":...,"data":data} and posts it to the main looper, so the
     * callback runs on the UI thread whichever thread called this. The callback receives the JSON
     * as a string.
     */
    private void handlerCallback(final ISDKStringCallback<String> callback, final JSONObject data) {
        if(callback == null) {
            LogUtil.e("IronsourcePlugin handlerCallback callback is null, please call initialization first.");
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject reply = new JSONObject();
                try {
                    reply.put("state_code", 2000);
                    reply.put("message", "插件请求接口结果返回");
                    reply.put("data", data);
                    LogUtil.i("IronsourcePlugin handlerCallback result = " + reply.toString());
                    callback.finish(reply.toString());
                } catch (JSONException e) {
                    LogUtil.e(e);
                }
            }
        });
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        // The stored mContext is forwarded, not the context argument. It must be an Activity, or
        // this cast throws ClassCastException.
        IronSource.onResume((Activity) this.mContext);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        // The same Activity requirement as onResume applies to this cast.
        IronSource.onPause((Activity) this.mContext);
    }
}
