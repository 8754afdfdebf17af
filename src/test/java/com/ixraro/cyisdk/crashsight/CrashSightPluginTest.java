/*
 * Checks that the crash plugin, started through CYISDKPluginsManager, sets up CrashSight with the
 * configured app id, passes on the user id and writes a crash into the MBI crash log file. Before
 * each test the default uncaught-exception handler is replaced with a no-op, and afterwards the
 * saved one is put back. This keeps the handler installed during plugin setup from outliving the
 * test.
 */
package com.ixraro.cyisdk.crashsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixraro.cyisdk.Sdk;
import com.ixraro.cyisdk.core.plugin.CYISDKPluginsManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashSightPluginTest {
    private Activity activity;
    private Thread.UncaughtExceptionHandler saved;

    @Before
    public void setUp() throws Exception {
        activity = Sdk.start();
        saved = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    /** Job 17: CrashSight is set up with its app id, gets the user id, and a crash lands in the MBI crash log. */
    @Test
    public void crashReachesMbiCrashLog() throws Exception {
        CYISDKPluginsManager.getInstance().initPluginMember(activity, r -> { });
        CYISDKPluginsManager.getInstance().updateUserId("u9");
        // The CrashSight calls show up only as log lines, so the tests check for them by searching
        // the log text.
        assertTrue(Sdk.log("CrashSight: initCrashReport: appId=test-crashsight-app-id").length() > 0);
        assertTrue(Sdk.log("CrashSight: setUserId: u9").length() > 0);

        // Calls whatever handler plugin setup left as the default, which must write the crash to
        // the BI app key's log directory.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        File log = new File(activity.getFilesDir(), "MBI/test-bi-app-key/log/crasherror.log");
        String text = new String(Files.readAllBytes(log.toPath()));
        // The line is a number, a 0 field and the exception class name, separated by pipes; the
        // message boom is not written.
        assertTrue(text, text.matches("\\d+\\|0\\|java.lang.IllegalStateException\n"));
    }

    /** Without its app id CrashSight is not set up at all. */
    @Test
    public void noAppIdNoCrashSight() throws Exception {
        Sdk.config("crashsightAppId", "");
        CYISDKPluginsManager.getInstance().initPluginMember(activity, r -> { });
        // With an empty crashsightAppId there is no CrashSight log line at all, not even an init
        // attempt.
        assertEquals("", Sdk.log("CrashSight:"));
    }
}
