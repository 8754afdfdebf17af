package com.ixraro.cyisdk.appsflyer;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.ixraro.cyisdk.core.callback.ISDKStringCallback;
import com.ixraro.cyisdk.core.plugin.CYPluginModule;
import com.ixraro.cyisdk.core.utils.AppInfoUtil;
import com.ixraro.cyisdk.core.utils.LogUtil;
import com.ixraro.cyisdk.core.utils.StringUtils;

import java.util.Map;

/**
 * AppsFlyer plugin: starts AppsFlyer with the dev key from CYPlatform.json and passes on the user id
 * and the push token. The statics serve callers that only need the id or an event.
 */
public class CYAppsFlyer extends CYPluginModule {

    public CYAppsFlyer(Context context, ISDKStringCallback<String> callback) {
        super(context, callback);
    }

    @Override
    public void initPlugin() {
        LogUtil.d("CYAppsFlyer init start");
        String devKey = AppInfoUtil.getAppsFlyerDevkey();
        // Without a dev key AppsFlyer is not started, the same as CrashSightPlugin without its app id.
        if (StringUtils.isEmpty(devKey)) {
            LogUtil.e("CYAppsFlyer initPlugin AppsFlyerDevkey is empty");
            return;
        }
        Context appContext = mContext.getApplicationContext();
        AppsFlyerLib.getInstance().init(devKey, null, appContext);
        AppsFlyerLib.getInstance().start(appContext);
        isInitPlugin = true;
    }

    @Override
    public void onUpdateUser(String userid) {
        LogUtil.d("CYAppsFlyer onUpdateUser userid: " + userid);
        AppsFlyerLib.getInstance().setCustomerUserId(userid);
    }

    @Override
    public void onFirebaseNewToken(String token) {
        LogUtil.d("CYAppsFlyer onFirebaseNewToken token: " + token);
        // 卸载统计用推送token
        AppsFlyerLib.getInstance().updateServerUninstallToken(mContext, token);
    }

    /**
     * 获取AppsFlyer ID
     */
    public static String getAppsFlyerId(Context context) {
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context);
    }

    /**
     * 自定义事件
     */
    public static void appsflyerCustomEvent(Context context, String eventName, Map<String, Object> eventValues) {
        LogUtil.d("CYAppsFlyer appsflyerCustomEvent eventName: " + eventName + ", eventValues: " + eventValues);
        AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues);
    }
}
