/*
 * Exercises the Firebase plugin through CYISDKPluginsManager. setUp starts all plugins with a
 * callback that adds each result to got, then waits for the first result, the push token. The
 * tests call plugin actions by name with JSON parameters and check the result list, the stored
 * token, order requests to the MBI server and how FirebaseEvent handles its value parameter. Order
 * and event requests carry the account cyId, so it is set on AccountManager before paying.
 */
package com.ixraro.cyisdk.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.ixraro.cyisdk.Sdk;
import com.ixraro.cyisdk.account.manager.AccountManager;
import com.ixraro.cyisdk.core.plugin.CYISDKPluginsManager;
import com.google.firebase.installations.FirebaseInstallations;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebasePluginTest {
    private Activity activity;
    private CYISDKPluginsManager m;
    private final List<String> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Sdk.start();
        m = CYISDKPluginsManager.getInstance();
        m.initPluginMember(activity, got::add);
        // The first result after plugin start is the Firebase push token, which the tests later
        // read from index 0 of got.
        Sdk.idleUntil(() -> got.size() == 1);
    }

    /** Job 16: callGCM, getFirebaseToken and pay through startPlugin; FirebaseEvent rewrites value and feeds back. */
    @Test
    public void tokenPayAndEvent() throws Exception {
        String token = got.get(0);
        m.startPlugin("FirebasePlugin", "callGCM", "", r -> got.add("gcm " + r));
        m.startPlugin("FirebasePlugin", "getFirebaseToken", "", r -> got.add("token " + r));
        AccountManager.isdk_accountInfo.setCyId("cy42");
        m.startPlugin("FirebasePlugin", "pay", "{\"orderId\":\"o1\",\"goodsId\":\"g1\",\"goodsPrice\":\"9.99\"}", r -> got.add("pay"));
        assertTrue(Sdk.idleUntil(() -> Sdk.requested("/ORDER_URL")));
        // callGCM answers with the bare token and getFirebaseToken with a JSON status wrapper; the
        // pay callback has not added anything by the time the order request is seen.
        assertEquals("[" + token + ", gcm " + token + ", token {\"status\":\"success\",\"token\":\"" + token + "\"}]", got.toString());
        // The token is also kept in the app's default shared preferences under pushToken.
        assertEquals(token, activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("pushToken", ""));
        String order = Sdk.requests.get(0);
        String fid = FirebaseInstallations.getInstance().getId().getResult();
        // The order request must carry the cy id, the order fields passed in, and both the
        // AppsFlyer and the Firebase installation ids.
        for (String part : new String[]{"cyId=cy42", "orderId=o1", "goodsId=g1", "goodsPrice=9.99",
                "appsflyerId=" + AppsFlyerLib.getInstance().getAppsFlyerUID(activity), "firebaseId=" + fid}) {
            assertTrue(order + " lacks " + part, order.contains(part));
        }

        Bundle bundle = new Bundle();
        // 1.0E7 is a double whose default text is scientific notation; FirebaseEvent rewrites it
        // in the bundle as the plain integer text 10000000, while the analytics log shows the
        // value as it was received.
        bundle.putDouble("value", 1.0E7);
        ISDKFirebase.FirebaseEvent(activity, "purchase", bundle);
        assertEquals("10000000", bundle.getString("value"));
        assertTrue(Sdk.log("FirebaseAnalytics: logEvent: purchase value=1.0E7").length() > 0);
        assertTrue(Sdk.idleUntil(() -> Sdk.requested("eventName=purchase")));
        // The event request carries the bundle as URL-encoded JSON, with the rewritten value as a
        // string.
        assertTrue(Sdk.requested("%22value%22%3A%2210000000%22"));
        assertTrue(Sdk.requested("cyId=cy42"));
    }

    /** A zero or non-double value is kept as it is; once Firebase is shut down nothing is sent. */
    @Test
    public void firebaseEventValueRules() throws Exception {
        Bundle zero = new Bundle();
        zero.putDouble("value", 0.0);
        ISDKFirebase.FirebaseEvent(activity, "zero", zero);
        Bundle text = new Bundle();
        text.putString("value", "abc");
        ISDKFirebase.FirebaseEvent(activity, "text", text);
        // Zero stays a Double and a text value is left untouched.
        assertEquals(0.0, (Double) zero.get("value"), 0);
        assertEquals("abc", text.get("value"));
        assertTrue(Sdk.idleUntil(() -> Sdk.requested("eventName=zero") && Sdk.requested("eventName=text")));

        // After onDestory shuts the plugin down, a later event is not logged to analytics.
        m.onDestory(activity);
        ISDKFirebase.FirebaseEvent(activity, "late", new Bundle());
        Sdk.idleUntil(() -> true);
        assertEquals("", Sdk.log("logEvent: late"));
    }
}
