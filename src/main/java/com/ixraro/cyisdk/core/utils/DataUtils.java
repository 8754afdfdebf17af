package com.ixraro.cyisdk.core.utils;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {
    /**
     * Every entry of the bundle as a JSON object string, for example {"ad_source":"x","value":"1.5"}.
     */
    public static String jsonStringFromBundle(Bundle bundle) {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            try {
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                LogUtil.e("jsonStringFromBundle key: " + key + ", " + e);
            }
        }
        return json.toString();
    }
}
