// Stand-in for the IronSource SDK's IntegrationHelper: validateIntegration only logs.
package com.ironsource.mediationsdk.integration;

import android.content.Context;
import android.util.Log;

public class IntegrationHelper {
    public static void validateIntegration(Context context) {
        Log.i("IronSource", "validateIntegration: " + context.getPackageName());
    }
}
