/*
 * Holds the SDK's static configuration. init reads CYPlatform.json into param and
 * cyisdk.properties into sdkVersion from the app assets, then takes the release mode, log flag and
 * orientation from ProviderConfig. The getters read that shared state and fall back to values that
 * are mostly "", false or 0 when param is null, because init has not run or the JSON failed to
 * parse. releaseType picks the endpoints: 1 and 2 select test hosts or configured debug URLs, and
 * any other value selects production. The class also supplies manifest meta-data, package details,
 * and the fixed plugin class names that CYISDKPluginsManager tries to load.
 */
package com.ixraro.cyisdk.core.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.ixraro.cyisdk.core.config.Param;
import com.ixraro.cyisdk.core.config.ProviderConfig;
import com.ixraro.cyisdk.core.constant.HttpConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppInfoUtil {
    /**
     * Null until a JSON parse succeeds; if parsing fails in a later init, the previous value is
     * kept.
     */
    private static Param param; // CYPlatform.json

    /**
     * Application context kept for getMetaData; it stays null until init runs.
     */
    private static Context applicationContext;
    /**
     * Mode code from ProviderConfig; the URL getters below treat 1 and 2 as test modes.
     */
    private static int releaseType;
    /**
     * Kept as the string "1" or "0"; isDebugMode compares it against "1".
     */
    private static String debugMode = "0";
    private static int orientation;
    private static String sdkVersion;

    public static int getReleaseType() {
        return releaseType;
    }

    /**
     * Steps run in a fixed order: the JSON, then the properties file, then ProviderConfig, and
     * last the JSON debug flag. The flag has to come after the config so it can force releaseType
     * to 1 over whatever mode the config gave. Each file read has its own try, so a missing
     * properties file does not lose the parsed JSON.
     */
    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
        try {
            InputStream assetInput = context.getAssets().open("CYPlatform.json");
            String json = inputStreamToString(assetInput);
            JSONObject obj = new JSONObject(json);
            param = new Param(obj);
        } catch (Exception e) {
            LogUtil.e("InitUtil init:CYPlatform.json error:" + e);
        }

        try {
            InputStream sdkVersionInput = context.getAssets().open("cyisdk.properties");
            String properties = inputStreamToString(sdkVersionInput);
            if (!TextUtils.isEmpty(properties)){
                // Only lines with exactly one "=" count, and the last sdkVersion line wins.
                // "sdkVersion=abc" gives "abc", while "a=b=c" splits into three parts and is
                // skipped.
                String[] lines = properties.split("\n");
                for(String line : lines){
                    String[] keyValue = line.split("=");
                    if (keyValue.length == 2){
                        if (keyValue[0].equals("sdkVersion")){
                            sdkVersion = keyValue[1];
                            LogUtil.dd("InitUtil sdkVersion: "+sdkVersion);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.ee("InitUtil init:CYPlatform.json error:" + e);
        }


        ProviderConfig config = new ProviderConfig(context);
        releaseType = config.getMode().getCode();
        debugMode = config.isLog() ? "1" : "0";
        orientation = config.getOrientation();

        // Example: config mode 0 with the JSON debug flag set ends with releaseType 1, so the test
        // endpoints are used.
        if (param != null && param.isDebugMode()) {
            releaseType = 1;
        }

        LogUtil.dd("InitUtil releaseType: " + releaseType + " , debugMode: " + debugMode+", orientation: "+orientation);
    }

    /**
     * Null when cyisdk.properties is missing or has no sdkVersion line with exactly one "=".
     */
    public static String getSdkVersion(){
        return sdkVersion;
    }

    public static int getOrientation(){
        return orientation;
    }

    public static boolean getIsTakeOverCodeLogin(){
        boolean result = false;
        if (param != null) {
            result = param.getIs_takeOverCode_login();
        }
        return result;
    }

    /**
     * Korean process applies only when enabled in the config and the device language is Korean.
     */
    public static boolean getIsKoreanProcess() {
        boolean result = false;
        if (param != null) {
            boolean isKoreanDeviceLanguage = (SystemUtils.getDeviceLanguage().startsWith("ko"));
            result = (param.getIs_korea_process() && isKoreanDeviceLanguage);
        }
        return result;
    }
    /**
     * 获取渠道号
     *
     * @return
     */
    @Deprecated
    public static String getChannel() {
        if (param != null) {
            return param.getChannelId();
        }
        return "";
    }
    /**
     * 获取渠道号
     * @return
     */
    public static String getCmbiChannelId() {
        if (param != null) {
            return param.getCmbiChannelId();
        }
        return "";
    }

    public static String getAppRegion() {
        if (param != null) {
            return param.getAppRegion();
        }
        return "";
    }

    /**
     * When both lists in param are empty, two fixed defaults are returned. Otherwise only the
     * vertical list is read, capped at three entries: five configured types give the first three,
     * and an empty vertical list beside a non-empty horizontal one gives an empty result. A
     * getString failure keeps the entries added before it.
     */
    public static ArrayList<String> getVerticalLoginTypes() {
        ArrayList<String> types_vertical = new ArrayList<>();
        if (param != null) {
            JSONArray verticalLoginTypes = param.getVerticalLoginTypes();
            JSONArray horizontalLoginTypes = param.getHorizontalLoginTypes();
            if (verticalLoginTypes.length() < 1 && horizontalLoginTypes.length() < 1) {
                types_vertical.add("facebook");
                types_vertical.add("google");
            } else {
                try {
                    for (int i = 0; i < verticalLoginTypes.length(); ++i) {
                        types_vertical.add(verticalLoginTypes.getString(i));
                        // The size check runs after each add, so the loop stops right after the
                        // third entry.
                        if (types_vertical.size() < 3) {
                            continue;
                        }
                        break;
                    }
                } catch (Exception e) {
                    LogUtil.ee("CYPlatform.json logintypes parse failuer， " + e.getMessage());
                }
            }
        }
        return types_vertical;
    }

    /**
     * Mirrors getVerticalLoginTypes for the horizontal list, with its own two defaults and the
     * same cap of three.
     */
    public static ArrayList<String> getHorizontalLoginTypes(){
        ArrayList<String> types_Horizontal = new ArrayList<>();
        if (param != null){
            JSONArray verticalLoginTypes = param.getVerticalLoginTypes();
            JSONArray horizontalLoginTypes = param.getHorizontalLoginTypes();
            if (verticalLoginTypes.length() < 1 && horizontalLoginTypes.length() < 1){
                types_Horizontal.add("guest");
                types_Horizontal.add("jianguo");
            } else {
                try {
                    for (int i = 0; i < horizontalLoginTypes.length(); ++i) {
                        types_Horizontal.add(horizontalLoginTypes.getString(i));
                        if (types_Horizontal.size() < 3) {
                            continue;
                        }
                        break;
                    }
                }catch (Exception e){
                    LogUtil.ee("CYPlatform.json logintypes parse failuer， " + e.getMessage());
                }
            }
        }
        return types_Horizontal;
    }

    /**
     * Unlike init(Context), this overload does not read cyisdk.properties, leaves orientation
     * alone and does not apply the JSON debug flag, so releaseType ends as the mode ProviderConfig
     * reports.
     */
    public static synchronized void init(Context context, Bundle args) {
        applicationContext = context.getApplicationContext();
        try {
            InputStream assetInput = context.getAssets().open("CYPlatform.json");
            String json = inputStreamToString(assetInput);
            JSONObject obj = new JSONObject(json);
            param = new Param(obj);

            releaseType = args.getInt("releaseType", 0);
        } catch (Exception e) {
            LogUtil.ee("InitUtil init:CYPlatform.json error:" + e.toString());
        }

        ProviderConfig config = new ProviderConfig(context);

        releaseType = config.getMode().getCode();
        debugMode = config.isLog() ? "1":"0";

        LogUtil.e("InitUtil init:releaseType:" + releaseType + " ,debugMode:" + debugMode);
    }

    @Deprecated
    public static String getDebugMode() {
        return debugMode;
    }

    /**
     * True only when the last init saw logging enabled in ProviderConfig; before any init,
     * debugMode is "0", so this returns false.
     */
    public static boolean isDebugMode(){
        return debugMode.equals("1");
    }

    /**
     * Logs an error before returning "" when param is null, because then the JSON was never
     * loaded.
     */
    public static String getAppId() {
        if (AppInfoUtil.param != null) {
            return param.getAppId();
        }
        LogUtil.ee("init exception appId is null.");
        return "";
    }

    public static String getBIAppKey() {
        if (AppInfoUtil.param != null) {
            return param.getBIAppKey();
        }
        return "";
    }

    public static String getAppKey() {
        if (AppInfoUtil.param != null) {
            return param.getAppKey();
        }
        return "";
    }

    public static String getAppSecret(){
        if (AppInfoUtil.param != null)
            return param.getAppSecret();
        return "";
    }

    /**
     * The JSON URLs are used only when the billing release URL is non-empty; in that case test
     * modes prefer the debug URL if it is non-empty and otherwise fall back to the release URL.
     * Example: releaseType 2 with an empty debug URL returns the release URL. Without a configured
     * release URL, a fixed test or production host is chosen by mode.
     */
    public static String getBaseUrlBilling() {
        if(param != null && param.getBilling_release_url() != null && !param.getBilling_release_url().isEmpty()){
            String debugUrl = param.getBilling_debug_url();
            String releaseUrl = param.getBilling_release_url();
            if(releaseType == 1 || releaseType == 2) {
                if(debugUrl != null && !debugUrl.isEmpty()) {
                    return debugUrl;
                }
                return releaseUrl;
            }else {
                return releaseUrl;
            }
        }else {
            if (releaseType == 1 || releaseType == 2) {
                return "https://billing-test.example";
            } else {
                return "https://billing.example";
            }
        }
    }

    public static String getUrlBilling() {
        return getBaseUrlBilling() + HttpConstants.URL_PROD_BILLING;
    }

    /**
     * Uses the same gate as billing, but in test modes it returns the account debug URL as stored,
     * with no emptiness check.
     */
    public static String getBaseUrlUser() {
        if(param != null && param.getAccount_release_url() != null && !param.getAccount_release_url().isEmpty()){
            if (releaseType == 1 || releaseType == 2) {
                return param.getAccount_debug_url();
            } else {
                return param.getAccount_release_url();
            }
        }else {
            if (releaseType == 1 || releaseType == 2) {
                return "https://account-test.example";
            } else {
                return "https://account.example";
            }
        }
    }

    /**
     * Builds the same base as getBaseUrlUser and appends the account path; in the fallback switch,
     * codes other than 1 and 2 map to the production host.
     */
    public static String getUrlUser() {
        if(param != null && param.getAccount_release_url() != null && !param.getAccount_release_url().isEmpty()){
            if (releaseType == 1 || releaseType == 2) {
                return param.getAccount_debug_url() + HttpConstants.URL_PROD_ACCOUNT_FOREIGN;
            } else {
                return param.getAccount_release_url() + HttpConstants.URL_PROD_ACCOUNT_FOREIGN;
            }
        }else {
            switch (releaseType) {
                case 0:
                    return "https://account.example" + HttpConstants.URL_PROD_ACCOUNT_FOREIGN;
                case 1:
                    return "https://account-test.example" + HttpConstants.URL_PROD_ACCOUNT_FOREIGN;
                case 2:
                    return "https://account-test.example" + HttpConstants.URL_PROD_ACCOUNT_FOREIGN;
                default:
                    return "https://account.example" + HttpConstants.URL_PROD_ACCOUNT_FOREIGN;
            }
        }
    }

    public static String getUrlAccount() {
        return "";
    }

    /**
     * In test modes this returns the billing debug URL when it is non-null, even if it is empty,
     * and otherwise a fixed test host. Outside test modes it returns a fixed host and does not
     * consult param.
     */
    public static String getAppleAuthUrl(){
        if (releaseType == 1 || releaseType == 2) {
            if (param!=null && param.getBilling_debug_url() != null){
                return param.getBilling_debug_url();
            }
            return "https://billing-test.example";
        } else {
            return "https://auth.example";
        }

    }


    public static String getChannelID() {
        if (AppInfoUtil.param != null)
            return param.getChannelId();
        return "";
    }
    public static String getMBIUrl() {
        if (AppInfoUtil.param != null)
            return param.getBIupload_url();
        return "";
    }

    public static String getMediaChannelID(){
        if (AppInfoUtil.param != null)
            return param.getCmbiChannelId();
        return "";
    }


    /**
     * Reads one entry from the manifest's application meta-data. A null context before init, or a
     * missing meta-data bundle, throws a runtime exception that is logged, and the result is "". A
     * key absent from an existing bundle gives the string "null", because String.valueOf receives
     * null.
     */
    public static String getMetaData(String key) {
        String value = "";
        try {
            ApplicationInfo appInfo = applicationContext.getPackageManager()
                    .getApplicationInfo(applicationContext.getPackageName(), PackageManager.GET_META_DATA);
            Object rawValue = appInfo.metaData.get(key);
            value = String.valueOf(rawValue);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.ee(e);
        } catch (RuntimeException e) {
            LogUtil.ee("getMeta exception: "+ e.getStackTrace());
        }
        return value;
    }

    /**
     * Returns 0 when the context supplies no application info.
     */
    public static int getIcon(Context context) {
        int iconId = 0;
        ApplicationInfo appInfo = context.getApplicationInfo();
        if (appInfo != null) {
            iconId = appInfo.icon;
        }
        return iconId;
    }

    /**
     * Returns 0 when the package manager cannot find this package.
     */
    public static int getVersionCode(Context context) {//获取版本号
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns "0" when the package manager cannot find this package.
     */
    public static String getVersionName(Context context) {//获取版本号
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * The three URL getters below return getMetaData results directly, so they share its "" and
     * "null" outcomes.
     */
    public static String getRegistPushUrl() {
        return getMetaData("isdk.regist.push_url");
    }

    public static String getReplyPushUrl() {
        return getMetaData("isdk.reply.push_url");
    }

    public static String getBannerUrl(){
        return getMetaData("isdk.get.banner_url");
    }

    /**
     * Copies the stream in 4096-byte chunks and decodes the bytes as UTF-8 once at the end, so
     * multibyte characters split across chunks stay intact. The stream is closed in finally even
     * when a read fails.
     */
    private static String inputStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        try {
            while ((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
                result.write(buffer, 0, length);
            }
        } finally {
            inputStream.close();
        }
        return new String(result.toByteArray(), "utf-8");
    }

    public static String getAppleClient() {
        if (AppInfoUtil.param != null)
            return param.getAppleClient();
        return "";
    }

    /**
     * Parses the configured plug cafe ID and returns 0 for a null param, an empty value, or text
     * that Integer.parseInt rejects; for example, "12a" is logged and gives 0.
     */
    public static int getPlugCafeId() {
        if (AppInfoUtil.param != null && !TextUtils.isEmpty(param.getPlugCafeId())) {
            try {
                return Integer.parseInt(param.getPlugCafeId());
            } catch (Exception e) {
                LogUtil.e("init exception, Plug CafeId is Not a Number");
            }
        } else {
            LogUtil.e("init exception Plug CafeId is null");
        }
        return 0;
    }

    /**
     * This getter and getPlugClientSecret log an error when param is null before returning "".
     */
    public static String getPlugClientId() {
        if (AppInfoUtil.param != null)
            return param.getPlugClientId();
        LogUtil.e("init exception Plug ClientId is null");
        return "";
    }

    public static String getPlugClientSecret() {
        if (AppInfoUtil.param != null)
            return param.getPlugClientSecret();
        LogUtil.e("init exception Plug ClientSecret is null");
        return "";
    }

    public static String getCustomerServiceAppkey() {
        if (AppInfoUtil.param != null) {
            return param.getcustomerServiceAppKey();
        }
        return "";
    }

    public static String getCustomerServiceDomain() {
        if (AppInfoUtil.param != null) {
            return param.getcustomerServiceDomain();
        }
        return "";
    }

    /**
     * A non-empty value here is one of the two conditions CYISDKPluginsManager checks before
     * starting the customer-service module.
     */
    public static String getCustomreServiceAppID() {
        if (AppInfoUtil.param != null) {
            return param.getcustomerServiceAppId();
        }
        return "";
    }

    public static boolean getEnableCustomerServicePush(){
        if (AppInfoUtil.param != null){
            return param.getEnableCustomerServicePush();
        }
        return false;
    }

    public static boolean getEnableGoogleAd() {
        if (param != null) {
            return param.getEnableGoogleAd();
        }
        return false;
    }

    public static String getAppsFlyerDevkey(){
        if (AppInfoUtil.param != null) {
            return param.getAppsFlyerDevKey();
        }
        return "";
    }

    public static String getCrashSightServerUrl(){
        if (AppInfoUtil.param != null) {
            return param.getCrashsightSeverUrl();
        }
        return "";
    }
    public static String getCrashSightAppId(){
        if (AppInfoUtil.param != null) {
            return param.getCrashsightAppId();
        }
        return "";
    }

    public static boolean getEnableFacebookBusiness() {
        if (param != null) {
            return param.getEnableFacebookBusiness();
        }
        return false;
    }

    /**
     * Returns null rather than "" when param is null, so callers need a null check.
     */
    public static String getIronsourceAppkey() {
        if (param != null) {
            return param.getIronsourceAppkey();
        }
        return null;
    }

    /**
     * The names from here down are fixed class names. CYISDKPluginsManager loads five of them as
     * plugins, reaches the customer-service one only through reflection, and checks the GCM
     * manager name only for presence.
     */
    public static String getAppsFlyerPluginName() {
        return "com.ixraro.cyisdk.appsflyer.CYAppsFlyer";
    }


    public static String getCrashSightPluginName() {
        return "com.ixraro.cyisdk.crashsight.CrashSightPlugin";
    }

    public static String getCustomerServicePluginName() {
        return "com.zenlanor.cyisdk.customerservice.CSManager";
    }

    public static String getFirebasePluginName() {
        return "com.ixraro.cyisdk.firebase.FirebasePlugin";
    }

    public static String getGcmManager() {
        return "com.ixraro.cyisdk.gcm.manager.GcmManager";
    }

    public static String getGoogleAdPluginName() {
        return "com.ixraro.cyisdk.advert.ADPlugin";
    }

    public static String getIronsourcePluginName() {
        return  "com.ixraro.cyisdk.ironsource.IronsourcePlugin";
    }

}
