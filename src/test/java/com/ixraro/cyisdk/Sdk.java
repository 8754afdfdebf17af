/*
 * Prepares each Robolectric test. start clears SDK singletons by reflection and resets static
 * state. On its first call it starts one loopback HTTP server, and on every call it points all MBI
 * urls at that server and returns a set-up Activity. The other helpers let tests edit the loaded
 * CYPlatform.json, build a context with other assets, run the main looper until a condition holds,
 * and search the captured log and request lines. Call start first, since config reads the param
 * that AppInfoUtil.init fills.
 */
package com.ixraro.cyisdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;

import com.ixraro.cyisdk.account.manager.AccountManager;
import com.ixraro.cyisdk.core.config.UpdateInfoManager;
import com.ixraro.cyisdk.core.utils.AppInfoUtil;
import com.ixraro.cyisdk.mbi.constant.MBIConstant;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Shared test set-up: fresh SDK singletons, AppInfoUtil read from the assets, and every MBI url
 * pointed at a local server that answers {"ip":"203.0.113.7"} (500 when the url holds "fail") and keeps each request line.
 */
public final class Sdk {
    /**
     * The server's thread writes this list and the test thread reads it, so it uses a
     * copy-on-write list. Each entry is "METHOD /path?query".
     */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpServer server;
    /**
     * Captured when the class loads, before any test installs a handler, so start can put the
     * original back.
     */
    private static final Thread.UncaughtExceptionHandler HANDLER = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * Base address of the server, set once the port is known.
     */
    public static String url;

    public static Activity start() throws Exception {
        set("com.ixraro.cyisdk.core.plugin.CYISDKPluginsManager", "shared", null);
        set("com.ixraro.cyisdk.gcm.manager.GcmManager", "INSTANCE", null);
        set("com.ixraro.cyisdk.ironsource.ad.AdFactory", "INSTANCE", null);
        set("com.ixraro.cyisdk.ironsource.bi.BiFactory", "INSTANCE", null);
        set("com.ixraro.cyisdk.core.utils.DeviceInfoUtil", "instance", null);
        set("com.ironsource.mediationsdk.IronSource", "loadedRewardedVideo", null);
        set("com.google.firebase.FirebaseApp", "instance", null);
        // With null, the next printCrashErrorLog runs initBasePath again.
        MBIConstant.DIR.MEMORY_CMBI_GAME_LOG_DIR = null;
        AccountManager.isdk_accountInfo = new AccountManager.AccountInfo();
        UpdateInfoManager.getInstance().setIronSourceConfig("{}");
        Thread.setDefaultUncaughtExceptionHandler(HANDLER); // drop CrashSight handlers of earlier tests
        ShadowLog.clear();
        requests.clear();
        // The server is created once and reused, so url and port stay the same for all tests in
        // one JVM.
        if (server == null) {
            // Port 0 lets the system pick a free port. The second 0 asks for the default backlog.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI());
                byte[] body = "{\"ip\":\"203.0.113.7\"}".getBytes(StandardCharsets.UTF_8);
                // Any url with "fail" in its path or query gets status 500 with the same body.
                // Every other url gets 200.
                ex.sendResponseHeaders(ex.getRequestURI().toString().contains("fail") ? 500 : 200, body.length);
                ex.getResponseBody().write(body);
                // Closing the exchange ends the response for the client.
                ex.close();
            });
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        // Every public field of TARGETURL is rewritten to url/<field name>?, so a request line
        // shows which constant was used. This runs on every start, because each run writes over
        // the static fields.
        for (Field f : MBIConstant.TARGETURL.class.getFields()) {
            f.set(null, url + "/" + f.getName() + "?");
        }
        // Runs after the url rewrite and reads the assets of the Robolectric application.
        AppInfoUtil.init(RuntimeEnvironment.getApplication());
        // setup takes a plain Activity through create, start and resume.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Puts key=value into the CYPlatform.json that AppInfoUtil holds. */
    public static void config(String key, Object value) throws Exception {
        // Reaches AppInfoUtil's private static param and then its json field. The JSONObject is
        // changed in place, so later reads of the config see the new key.
        Field p = AppInfoUtil.class.getDeclaredField("param");
        p.setAccessible(true);
        Object param = p.get(null);
        Field j = param.getClass().getDeclaredField("json");
        j.setAccessible(true);
        ((JSONObject) j.get(param)).put(key, value);
    }

    /** The application with other assets: CYPlatform.json and cyisdk.properties as given. */
    public static Context assets(String platformJson, String properties) throws Exception {
        // The assets are packed into a temporary zip laid out like an apk, which is deleted when
        // the JVM exits.
        File apk = File.createTempFile("assets", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(apk))) {
            z.putNextEntry(new ZipEntry("assets/CYPlatform.json"));
            z.write(platformJson.getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry("assets/cyisdk.properties"));
            z.write(properties.getBytes(StandardCharsets.UTF_8));
        }
        // The no-argument constructor and addAssetPath are not public API, so they are reached by
        // reflection.
        AssetManager am = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(am, apk.getPath());
        // Only getAssets is overridden. Every other call goes to the real application.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return am;
            }
        };
    }

    /**
     * Sets a static field, private or not. The null receiver works only for static fields.
     */
    public static void set(String cls, String field, Object value) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Idles the main looper until the condition holds (at most 10 s). */
    public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of idle plus a 10 ms sleep give the 10 s limit. The sleep lets other
        // threads, such as the server's, make progress.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle, then a fresh check, so a condition met during the final sleep still
        // counts.
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** The logged lines (tag: message) that contain text. */
    public static String log(String text) {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matching is done on "tag: message", so the search text can include the tag, as in
            // "AppsFlyer: ...".
            if ((item.tag + ": " + item.msg).contains(text)) {
                sb.append(item.tag).append(": ").append(item.msg).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * True if any recorded request line contains text.
     */
    public static boolean requested(String text) {
        for (String r : requests) {
            if (r.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
