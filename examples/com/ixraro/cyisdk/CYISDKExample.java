// Plays the game: does only what a game does with the SDK plug-in layer (AppInfoUtil.init, the
// signed-in account's id, initPluginMember with its Activity, IronSource init/show, Firebase
// token/pay, lifecycle calls, updateUserId) and prints every callback. The MBI urls are pointed at
// the server named by -Dcyisdk.server (default http://127.0.0.1:8081), e.g. `python3 -m http.server 8081`.
// Run: mvn -B test -Dtest=CYISDKExample -Dcyisdk.server=http://127.0.0.1:8081
package com.ixraro.cyisdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.ixraro.cyisdk.account.manager.AccountManager;
import com.ixraro.cyisdk.core.plugin.CYISDKPluginsManager;
import com.ixraro.cyisdk.core.utils.AppInfoUtil;
import com.ixraro.cyisdk.mbi.constant.MBIConstant;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CYISDKExample {

    private static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void play() throws Exception {
        String server = System.getProperty("cyisdk.server", "http://127.0.0.1:8081");
        for (Field f : MBIConstant.TARGETURL.class.getFields()) {
            f.set(null, ((String) f.get(null)).replaceFirst("^https?://[^/]+", server));
        }
        Application app = RuntimeEnvironment.getApplication();
        AppInfoUtil.init(app);
        // sign-in is outside the SDK plug-ins: it fills the account and stores "cyId", which AdManager reads
        AccountManager.isdk_accountInfo.setCyId("cy-10001");
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("cyId", AccountManager.isdk_accountInfo.getCyId()).apply();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CYISDKPluginsManager sdk = CYISDKPluginsManager.getInstance();

        sdk.initPluginMember(activity, r -> System.out.println("[init] " + r));
        sdk.onStart(activity);
        sdk.onResume(activity);
        idle(500);
        sdk.updateUserId("cy-10001");

        sdk.startPlugin("IronsourcePlugin", "init", "", r -> System.out.println("[IronsourcePlugin] " + r));
        idle(500);
        sdk.startPlugin("IronsourcePlugin", "show", "{\"placementName\":\"Level5\",\"userId\":\"cy-10001\"}",
                r -> System.out.println("[show] " + r));
        sdk.startPlugin("FirebasePlugin", "getFirebaseToken", "", r -> System.out.println("[getFirebaseToken] " + r));
        sdk.startPlugin("FirebasePlugin", "pay", "{\"orderId\":\"order-1\",\"goodsId\":\"gem-100\",\"goodsPrice\":\"4.99\"}",
                r -> System.out.println("[pay] " + r));
        idle(3000); // MBI feedback and order requests reach the server

        sdk.onPause(activity);
        sdk.onStop(activity);
        sdk.onReStart(activity);
        sdk.onDestory(activity);
        System.out.println("[done]");
    }
}
