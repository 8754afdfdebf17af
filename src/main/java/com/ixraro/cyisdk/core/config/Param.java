/*
 * Gives typed read access to the CYPlatform.json settings, one getter per key. String getters go
 * through optString, flag getters through optBoolean, and the two login-type getters through
 * optJSONArray with an empty array as fallback, so no getter throws on a missing key. The object
 * is held without copying and is never changed here.
 */
package com.ixraro.cyisdk.core.config;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The CYPlatform.json settings. Each getter reads the key named after it (getAppId reads "appId",
 * getBIAppKey reads "BIAppKey", isDebugMode reads "debugMode"); a missing key gives "", false or
 * an empty array.
 */
public class Param {
    private final JSONObject json;

    public Param(JSONObject json) {
        this.json = json;
    }

    public String getAppId() {
        // A number comes back as its text: {"appId":10001} gives "10001".
        return json.optString("appId");
    }

    public String getAppKey() {
        return json.optString("appKey");
    }

    public String getAppSecret() {
        return json.optString("appSecret");
    }

    public String getAppRegion() {
        return json.optString("appRegion");
    }

    public String getChannelId() {
        return json.optString("channelId");
    }

    public String getCmbiChannelId() {
        return json.optString("cmbiChannelId");
    }

    public String getBIAppKey() {
        return json.optString("BIAppKey");
    }

    public String getBIupload_url() {
        return json.optString("BIupload_url");
    }

    /**
     * optBoolean is true for the JSON value true or the string "true" in any letter case. "yes", 1
     * or a missing key give false.
     */
    public boolean isDebugMode() {
        return json.optBoolean("debugMode");
    }

    public boolean getIs_takeOverCode_login() {
        return json.optBoolean("is_takeOverCode_login");
    }

    public boolean getIs_korea_process() {
        return json.optBoolean("is_korea_process");
    }

    public JSONArray getVerticalLoginTypes() {
        // When the key is present, the stored array itself is returned, so changing it changes
        // this Param's settings. A missing key or a non-array value gives a new empty array on
        // each call.
        JSONArray array = json.optJSONArray("verticalLoginTypes");
        return array != null ? array : new JSONArray();
    }

    public JSONArray getHorizontalLoginTypes() {
        JSONArray array = json.optJSONArray("horizontalLoginTypes");
        return array != null ? array : new JSONArray();
    }

    /**
     * Release and debug addresses are separate keys. Each getter returns only its own key's value
     * and never falls back to the other.
     */
    public String getBilling_release_url() {
        return json.optString("billing_release_url");
    }

    public String getBilling_debug_url() {
        return json.optString("billing_debug_url");
    }

    public String getAccount_release_url() {
        return json.optString("account_release_url");
    }

    public String getAccount_debug_url() {
        return json.optString("account_debug_url");
    }

    public String getAppleClient() {
        return json.optString("appleClient");
    }

    public String getPlugCafeId() {
        return json.optString("plugCafeId");
    }

    public String getPlugClientId() {
        return json.optString("plugClientId");
    }

    public String getPlugClientSecret() {
        return json.optString("plugClientSecret");
    }

    /**
     * Key lookup is case-sensitive: a file holding "CustomerServiceAppKey" reads as "" here.
     */
    public String getcustomerServiceAppKey() {
        return json.optString("customerServiceAppKey");
    }

    public String getcustomerServiceDomain() {
        return json.optString("customerServiceDomain");
    }

    public String getcustomerServiceAppId() {
        return json.optString("customerServiceAppId");
    }

    public boolean getEnableCustomerServicePush() {
        return json.optBoolean("enableCustomerServicePush");
    }

    public boolean getEnableGoogleAd() {
        return json.optBoolean("enableGoogleAd");
    }

    public boolean getEnableFacebookBusiness() {
        return json.optBoolean("enableFacebookBusiness");
    }

    public String getAppsFlyerDevKey() {
        return json.optString("appsFlyerDevKey");
    }

    public String getCrashsightSeverUrl() {
        return json.optString("crashsightSeverUrl");
    }

    public String getCrashsightAppId() {
        return json.optString("crashsightAppId");
    }

    public String getIronsourceAppkey() {
        return json.optString("ironsourceAppkey");
    }
}
