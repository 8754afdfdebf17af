// Stand-in for Firebase Analytics' FirebaseAnalytics: logEvent only logs the event and its
// parameters.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                text.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, "logEvent: " + name + text);
    }

    /**
     * Holds only VALUE of the many parameter-name constants that Firebase's Param class defines.
     */
    public static class Param {
        public static final String VALUE = "value";
    }
}
