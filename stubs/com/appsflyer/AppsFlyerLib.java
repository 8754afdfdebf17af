// Stand-in for the AppsFlyer SDK's AppsFlyerLib: what it is told is only logged; the AppsFlyer
// id is made on the device once (a random UUID) and kept in SharedPreferences, so the same id
// comes back.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        Log.i(TAG, "init: devKey=" + devKey);
    }

    public void start(Context context) {
        Log.i(TAG, "start: " + context.getPackageName());
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer_standin", Context.MODE_PRIVATE);
        String uid = prefs.getString("appsflyer_uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("appsflyer_uid", uid).apply();
        }
        return uid;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "logEvent: " + eventName + " " + eventValues);
    }

    public void setCustomerUserId(String customerUserId) {
        Log.i(TAG, "setCustomerUserId: " + customerUserId);
    }

    public void updateServerUninstallToken(Context context, String token) {
        Log.i(TAG, "updateServerUninstallToken: " + token);
    }
}
