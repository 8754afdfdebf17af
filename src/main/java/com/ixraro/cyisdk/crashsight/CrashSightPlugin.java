/*
 * Connects the CrashSight crash reporter to the SDK plugin lifecycle. initPlugin sets up reporting
 * only when AppInfoUtil supplies a CrashSight app ID. initCrashSight then sets the server URL,
 * builds a user strategy with a crash callback, registers the package, starts the reporter with
 * the debug-mode flag and records the app version. onUpdateUser ties later reports to an SDK user
 * ID.
 */
package com.ixraro.cyisdk.crashsight;

import android.content.Context;

import com.ixraro.cyisdk.core.callback.ISDKStringCallback;
import com.ixraro.cyisdk.core.plugin.CYPluginModule;
import com.ixraro.cyisdk.core.utils.AppInfoUtil;
import com.ixraro.cyisdk.core.utils.LogUtil;
import com.ixraro.cyisdk.core.utils.StringUtils;
import com.ixraro.cyisdk.mbi.manager.MBILogManager;
import com.ixraro.cyisdk.mbi.util.SystemUtils;
import com.uqm.crashsight.crashreport.CrashReport;

import java.util.HashMap;
import java.util.Map;

public class CrashSightPlugin extends CYPluginModule {
    /**
     * Used when AppInfoUtil gives no CrashSight server URL.
     */
    private final String defaultServerUrl = "https://android.crashsight.wetest.net/pb/async";

    public CrashSightPlugin(Context context) {
        super(context);
    }

    public CrashSightPlugin(Context context, ISDKStringCallback<String> callback) {
        super(context, callback);
    }

    @Override
    public void initPlugin() {

        LogUtil.d("CrashSightPlugin init start");

        if (StringUtils.isEmpty(AppInfoUtil.getCrashSightAppId())) {
            LogUtil.e("CrashSightPlugin initPlugin CrashSightAppId is empty");
            // Returning here leaves CrashSight wholly unconfigured; the error line shows up only
            // in debug mode, because LogUtil.e checks it.
            return;
        }
        initCrashSight();
    }
    
    @Override
    public void onUpdateUser(String isdkuid) {
        CrashReport.setUserId(isdkuid);
    }

    /**
     * Init CrashSight
     */
    private void initCrashSight() {
        String crashSightServerUrl = AppInfoUtil.getCrashSightServerUrl();
        // A null or empty configured URL falls back to defaultServerUrl, which is set before
        // initCrashReport starts the reporter.
        crashSightServerUrl = StringUtils.isEmpty(crashSightServerUrl) ? defaultServerUrl : crashSightServerUrl;
        CrashReport.setServerUrl(crashSightServerUrl);
        CrashReport.UserStrategy userStrategy = setCrashsightCallback();
        String crashSightAppId = AppInfoUtil.getCrashSightAppId();
        CrashReport.setAppPackage(getContext().getApplicationContext(), getContext().getPackageName());
        CrashReport.initCrashReport(getContext().getApplicationContext(), crashSightAppId, AppInfoUtil.isDebugMode(), userStrategy);
        CrashReport.setAppVersion(SystemUtils.getAppVersionName(getContext()));
    }

    /**
     * Config CrashSight callback
     *
     * @return CrashSight config
     */
    private CrashReport.UserStrategy setCrashsightCallback() {
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getContext().getApplicationContext());
        strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
            @Override
            public synchronized Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
                LogUtil.e("CrashSightPlugin exception callback crashType: " + crashType
                        + ", errorType:" + errorType + ", errorMessage: " + errorMessage
                        + ", errorStack: " + errorStack);
                MBILogManager.printCrashErrorLog(CrashSightPlugin.this.getContext(), crashType + "", errorType);
                Map<String, String> map = super.onCrashHandleStart(crashType, errorType, errorMessage, errorStack);
                if (map == null) {
                    map = new HashMap<>();
                }
                return map;
            }

            @Override
            public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
                return ("test onCrashHandleStart2GetExtraDatas").getBytes();
            }
        });
        return strategy;
    }
}
