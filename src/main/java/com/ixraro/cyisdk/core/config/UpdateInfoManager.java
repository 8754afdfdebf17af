package com.ixraro.cyisdk.core.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the configuration the SDK server sends. Empty until the answer is handed in.
 */
public class UpdateInfoManager {
    private static final UpdateInfoManager instance = new UpdateInfoManager();

    private IronSourceConfig ironSourceConfig = new IronSourceConfig(new JSONObject());

    public static UpdateInfoManager getInstance() {
        return instance;
    }

    public IronSourceConfig getIronSourceConfig() {
        return ironSourceConfig;
    }

    /**
     * Takes the server's IronSource settings, a JSON object such as {"appkey":"abc","DT_COPPA":"true"}.
     * Invalid JSON throws and leaves the previous settings in place.
     */
    public void setIronSourceConfig(String json) throws JSONException {
        ironSourceConfig = new IronSourceConfig(new JSONObject(json));
    }
}
