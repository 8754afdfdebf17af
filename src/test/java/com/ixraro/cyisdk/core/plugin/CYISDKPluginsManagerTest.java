/*
 * Checks CYISDKPluginsManager against the plug-ins it loads. It covers load order and start-up,
 * replay of a push token given before init, and forwarding of lifecycle, user, token and
 * startPlugin calls to every entry in the list. It also covers reload after onDestory and routing
 * of startPlugin by exact plug-in name and method. Each test starts from Sdk.start. Results are
 * read from plug-in log lines, from the finished list filled by callbacks, and from the private
 * pluginList read by reflection.
 */
package com.ixraro.cyisdk.core.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.ixraro.cyisdk.Sdk;
import com.ixraro.cyisdk.appsflyer.CYAppsFlyer;
import com.ixraro.cyisdk.core.callback.ISDKStringCallback;
import com.ixraro.cyisdk.gcm.manager.GcmManager;
import com.zenlanor.cyisdk.customerservice.CSManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CYISDKPluginsManagerTest {
    private Activity activity;
    /**
     * Collects every string passed to the callbacks given to initPluginMember and startPlugin.
     */
    private final List<String> finished = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Sdk.start resets the manager's singleton, so each test works on a new manager.
        activity = Sdk.start();
    }

    @SuppressWarnings("unchecked")
    private List<CYPluginModule> plugins() throws Exception {
        // pluginList is private. The live list is returned, so add and removeIf in the tests
        // change the manager's own plug-ins.
        Field f = CYISDKPluginsManager.class.getDeclaredField("pluginList");
        f.setAccessible(true);
        return (List<CYPluginModule>) f.get(CYISDKPluginsManager.getInstance());
    }

    /** Job 13: the four present plug-ins load by name and start; the early token is replayed; init finishes once. */
    @Test
    public void initPluginMemberStartsPluginsReplaysEarlyTokenAndFinishesOnce() throws Exception {
        // Stores a token in default preferences before init, as if it had arrived earlier.
        activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putString("pushToken", "early-token").commit();
        // The token is given before initPluginMember, and AppsFlyer is expected to receive it once
        // the plug-ins load.
        CYISDKPluginsManager.getInstance().firebaseOnNewToken("early-token");
        CYISDKPluginsManager.getInstance().initPluginMember(activity, finished::add);

        List<String> names = new ArrayList<>();
        for (CYPluginModule p : plugins()) {
            names.add(p.getClass().getSimpleName());
        }
        // The names show the order in which the manager loads the plug-ins.
        assertEquals("[CrashSightPlugin, CYAppsFlyer, IronsourcePlugin, FirebasePlugin]", names.toString());
        assertTrue(Sdk.log("initCrashReport: appId=test-crashsight-app-id").length() > 0);
        assertTrue(Sdk.log("AppsFlyer: init: devKey=test-appsflyer-dev-key").length() > 0);
        assertTrue(Sdk.log("AppsFlyer: updateServerUninstallToken: early-token").length() > 0);
        // The finish callback has not run yet; it comes only after the main looper is idled.
        assertTrue(finished.isEmpty());

        assertTrue(Sdk.idleUntil(() -> !finished.isEmpty()));
        // Exactly one finish, even after all pending looper work has run.
        assertEquals(1, finished.size());
        String token = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("pushToken", "");
        // The finish result equals the token stored in preferences at that point, which may differ
        // from the early one.
        assertEquals(token, finished.get(0));
        assertTrue(Sdk.log("AppsFlyer: updateServerUninstallToken: " + token).length() > 0);
        assertTrue(GcmManager.getInstance().isInitFirebase);
    }

    /** Job 14: every lifecycle and user call, and startPlugin, reaches every loaded plug-in, and only once after a reload. */
    @Test
    public void callsReachEveryPlugin() throws Exception {
        CYISDKPluginsManager m = CYISDKPluginsManager.getInstance();
        m.initPluginMember(activity, finished::add);
        Sdk.idleUntil(() -> !finished.isEmpty());
        final List<String> seen = new ArrayList<>();
        // A recording plug-in added to the live list shows whether each call is forwarded to every
        // entry.
        plugins().add(new CYPluginModule(activity) {
            @Override public void startPlugin(String n, String method, String p, ISDKStringCallback<String> c) { seen.add(n + "." + method + "(" + p + ")"); }
            @Override public void onUpdateUser(String id) { seen.add("user " + id); }
            @Override public void onResume(Context c) { seen.add("resume"); }
            @Override public void onPause(Context c) { seen.add("pause"); }
            @Override public void onStart(Context c) { seen.add("start"); }
            @Override public void onStop(Context c) { seen.add("stop"); }
            @Override public void onReStart(Context c) { seen.add("restart"); }
            @Override public void onDestory(Context c) { seen.add("destroy"); }
            @Override public void onFirebaseNewToken(String t) { seen.add("token " + t); }
        });

        m.onStart(activity);
        m.onResume(activity);
        m.onPause(activity);
        m.onStop(activity);
        m.onReStart(activity);
        m.updateUserId("u7");
        m.firebaseOnNewToken("t7");
        m.startPlugin("OtherPlugin", "go", "{}", r -> { });
        m.onDestory(activity);

        // One entry per call, in call order, shows that each call reached the added plug-in
        // exactly once.
        assertEquals("[start, resume, pause, stop, restart, user u7, token t7, OtherPlugin.go({}), destroy]", seen.toString());
        assertTrue(Sdk.log("IronSource: onResume").length() > 0);
        assertTrue(Sdk.log("IronSource: onPause").length() > 0);
        assertTrue(Sdk.log("CrashSight: setUserId: u7").length() > 0);
        assertTrue(Sdk.log("AppsFlyer: setCustomerUserId: u7").length() > 0);
        assertTrue(Sdk.log("AppsFlyer: updateServerUninstallToken: t7").length() > 0);
        // IronsourcePlugin also receives the startPlugin meant for OtherPlugin and logs its name
        // and method.
        assertTrue(Sdk.log("IronsourcePlugin startPlugin; pluginName = OtherPlugin, methodName = go").length() > 0);
        // After onDestory this flag is false, while the first test found it true after init
        // finished.
        assertFalse(GcmManager.getInstance().isInitFirebase);

        // after onDestory the plug-ins load again once; with one left, a token after init reaches it
        m.initPluginMember(activity, finished::add);
        // After onDestory, a new init loads the four plug-ins again: not eight, and not the added
        // recorder.
        assertEquals(4, plugins().size());
        // Only CYAppsFlyer is kept, to check that a token given after init is forwarded to it.
        plugins().removeIf(p -> !(p instanceof CYAppsFlyer));
        m.firebaseOnNewToken("t8");
        assertTrue(Sdk.log("AppsFlyer: updateServerUninstallToken: t8").length() > 0);
    }

    /** Customer service starts only with its app id; each plug-in acts only on its exact name and known methods. */
    @Test
    public void customerServiceAndRoutingByName() throws Exception {
        CYISDKPluginsManager m = CYISDKPluginsManager.getInstance();
        // inits is static and shared between tests, so it is cleared before counting.
        CSManager.inits.clear();
        // The app id is put in the loaded config before init, which is where the customer-service
        // check runs.
        Sdk.config("customerServiceAppId", "cs1");
        m.initPluginMember(activity, finished::add);
        assertEquals(1, CSManager.inits.size());
        // Checked with == to require the very same activity object.
        assertTrue(CSManager.inits.get(0) == activity);
        Sdk.idleUntil(() -> !finished.isEmpty());
        finished.clear();

        ISDKStringCallback<String> cb = finished::add;
        // None of these six calls may answer: names are case-sensitive, IronsourcePlugin acts only
        // on init, and FirebasePlugin acts only on callGCM.
        m.startPlugin("ironsourceplugin", "init", "", cb);
        m.startPlugin("FirebasePlugin", "init", "", cb);
        m.startPlugin("IronsourcePlugin", "callGCM", "", cb);
        m.startPlugin("IronsourcePlugin", "", "", cb);
        m.startPlugin("firebasePlugin", "callGCM", "", cb);
        m.startPlugin("FirebasePlugin", "other", "", cb);
        // The condition is already true, so this just idles the looper once to flush any queued
        // callback before checking that none arrived.
        Sdk.idleUntil(() -> true);
        assertEquals("[]", finished.toString());
        // An empty log also shows that the lowercase name did not start IronSource.
        assertEquals("", Sdk.log("IronSource: init"));
        m.startPlugin("FirebasePlugin", "callGCM", "", cb);
        m.startPlugin("IronsourcePlugin", "init", "", cb);
        // Each of the two matching calls answers once through the callback.
        assertTrue(Sdk.idleUntil(() -> finished.size() == 2));
    }
}
