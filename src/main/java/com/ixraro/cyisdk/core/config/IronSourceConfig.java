/*
 * Wraps the IronSource settings object sent by the SDK server and exposes each key through its own
 * getter. Most getters return the value as text through optString; getGoogle_Content_Mapping alone
 * turns a JSON array into a list. UpdateInfoManager starts with one built over an empty object, so
 * until the server answer is handed in, every getter there gives "" or an empty list.
 */
package com.ixraro.cyisdk.core.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * IronSource settings from the SDK server. Each getter reads the key named after it (getAppkey
 * reads "appkey", getIronSource_Consent reads "ironSource_Consent", getDT_COPPA reads "DT_COPPA");
 * a missing key gives "" or an empty list.
 */
public class IronSourceConfig {
    /**
     * The object is held as given, not copied. Later changes to the passed object show through the
     * getters, and a null object makes every getter throw NullPointerException.
     */
    private final JSONObject json;

    public IronSourceConfig(JSONObject json) {
        this.json = json;
    }

    public String getAppkey() {
        // optString turns non-string values into their text, so {"appkey":123} gives "123", and
        // {"DT_COPPA":true} read by getDT_COPPA gives "true".
        return json.optString("appkey");
    }

    public String getIronSource_Consent() {
        return json.optString("ironSource_Consent");
    }

    public String getIronSource_DoNotSell() {
        return json.optString("ironSource_DoNotSell");
    }

    public String getIronSource_DeviceIdOptout() {
        return json.optString("ironSource_DeviceIdOptout");
    }

    public String getIronSource_IsChildDirected() {
        return json.optString("ironSource_IsChildDirected");
    }

    public String getIronSource_GoogleFamilySelfCertifiedSDKS() {
        return json.optString("ironSource_GoogleFamilySelfCertifiedSDKS");
    }

    public String getAppLovin_AgeRestrictedUser() {
        return json.optString("appLovin_AgeRestrictedUser");
    }

    public String getBidMachine_COPPA() {
        return json.optString("bidMachine_COPPA");
    }

    public String getChartboost_Coppa() {
        return json.optString("chartboost_Coppa");
    }

    public String getAdMob_TFCD() {
        return json.optString("adMob_TFCD");
    }

    public String getAdMob_TFUA() {
        return json.optString("adMob_TFUA");
    }

    public String getAdMob_MaxContentRating() {
        return json.optString("adMob_MaxContentRating");
    }

    public List<String> getGoogle_Content_Mapping() {
        // A new list is built on each call, so callers may change it freely. For
        // {"google_Content_Mapping":["G","PG"]} the result is [G, PG]; a missing key, or a value
        // that is not an array, gives an empty list.
        List<String> list = new ArrayList<>();
        JSONArray array = json.optJSONArray("google_Content_Mapping");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    public String getDT_IsChild() {
        return json.optString("DT_IsChild");
    }

    public String getDT_COPPA() {
        return json.optString("DT_COPPA");
    }

    public String getHyprMX_ageRestricted() {
        return json.optString("hyprMX_ageRestricted");
    }

    public String getInMobi_AgeRestricted() {
        return json.optString("inMobi_AgeRestricted");
    }

    public String getVungle_coppa() {
        return json.optString("vungle_coppa");
    }

    public String getMeta_IS_CacheFlag() {
        return json.optString("meta_IS_CacheFlag");
    }

    public String getMETA_Mixed_Audience() {
        return json.optString("META_Mixed_Audience");
    }

    public String getMintegral_COPPA() {
        return json.optString("mintegral_COPPA");
    }

    public String getMoloco_COPPA() {
        return json.optString("moloco_COPPA");
    }

    public String getPangle_COPPA() {
        return json.optString("pangle_COPPA");
    }

    public String getUnityAds_coppa() {
        return json.optString("unityAds_coppa");
    }

    public String getYandex_COPPA() {
        return json.optString("yandex_COPPA");
    }

    @Override
    public String toString() {
        // Returns the JSON text itself, such as {"appkey":"abc"}, rather than a description of the
        // object.
        return json.toString();
    }
}
