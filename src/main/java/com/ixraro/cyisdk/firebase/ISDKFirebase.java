/*
 * Sends analytics events to Firebase and mirrors each one as a feedback event through
 * MBILogManager, tagged with the Firebase instance ID and the ID from
 * AccountManager.isdk_accountInfo. Nothing happens until GcmManager reports Firebase as
 * initialised.
 */
package com.ixraro.cyisdk.firebase;

import android.content.Context;
import android.os.Bundle;

import com.ixraro.cyisdk.account.manager.AccountManager;
import com.ixraro.cyisdk.core.callback.ISDKStringCallback;
import com.ixraro.cyisdk.core.utils.DataUtils;
import com.ixraro.cyisdk.core.utils.LogUtil;
import com.ixraro.cyisdk.gcm.manager.GcmManager;
import com.ixraro.cyisdk.mbi.manager.MBILogManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.math.BigDecimal;

public class ISDKFirebase {
    /**
     * create firebase event
     */
    public static void FirebaseEvent(final Context context, final String key, final Bundle bundle) {
        if(GcmManager.getInstance().isInitFirebase) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            // Firebase gets the bundle before the price rewrite below, so it sees a numeric value
            // while the later feedback event sees the string form.
            firebaseAnalytics.logEvent(key, bundle);

            try {
                if(bundle.containsKey(FirebaseAnalytics.Param.VALUE)){
                    Double price = bundle.getDouble(FirebaseAnalytics.Param.VALUE);
                    LogUtil.d( "FirebaseEvent price = " +  price);
                    if(price != 0.0) {
                        bundle.remove(FirebaseAnalytics.Param.VALUE);
                        // Rewrites the double in plain notation so the JSON sent with the feedback
                        // event has no exponent: 1.0E7 becomes "10000000". A zero value, or one
                        // not stored as a double (getDouble then returns 0.0), is left as it is;
                        // any exception is logged and the event still goes out.
                        BigDecimal bigDecimal = new BigDecimal(String.valueOf(price));
                        String plainPrice = bigDecimal.toPlainString();
                        bundle.putString(FirebaseAnalytics.Param.VALUE, plainPrice);
                        LogUtil.d( "FirebaseEvent BigDecimal price = " + plainPrice);
                    }
                }
            } catch (Exception e){
                LogUtil.e(e);
            }

            //添加firebase id
            GcmManager.getInstance().getFirebaseInstanceId(context, new ISDKStringCallback<String>() {
                @Override
                public void finish(String firebaseInstanceId) {
                    // feedback 事件
                    MBILogManager.sendFeedbackEvent(context, key, "fib", firebaseInstanceId , AccountManager.isdk_accountInfo.getCyId(), DataUtils.jsonStringFromBundle(bundle));
                }
            });
        }
    }

    /**
     * get firebase instance id
     */
    public static void getFirebaseInstancID(final Context context, final ISDKStringCallback<String> callback){
        GcmManager.getInstance().getFirebaseInstanceId(context, callback);
    }
}
