/*
 * Checks the MBI HTTP helpers. Each of the seven request methods sends a GET to its own target url
 * with the given params. The unique-id request records a successful upload in the MBI shared
 * preferences; a failed one leaves that record unset. MBIConstant.DIR is also checked to build its
 * log and cache paths under the app's files dir and the BI app key. The target urls point at the
 * local test server, and its recorded request lines are matched by path.
 */
package com.ixraro.cyisdk.mbi.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.ixraro.cyisdk.Sdk;
import com.ixraro.cyisdk.mbi.constant.MBIConstant;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MbiHttpTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Sdk.start();
    }

    /**
     * Reads the upload flag, which stays null until a unique-id request has succeeded.
     */
    private String uploaded() {
        return activity.getSharedPreferences(MBIConstant.SP.SP_FILENAME, Context.MODE_PRIVATE)
                .getString(MBIConstant.SP.SP_KEY_IS_UPLOAD_UNIQUEID, null);
    }

    /** Job 18: the seven requests reach their urls with their params; the unique-id one records the upload. */
    @Test
    public void sevenRequestsAndUploadRecord() throws Exception {
        MbiHttp.startUinqueIdRequest(activity, new RequestParams("n", "1"));
        MbiHttp.startRequest(activity, new RequestParams("n", "2"));
        MbiHttp.gameeventRequest(activity, new RequestParams("n", "3"));
        MbiHttp.sdkEventRequest(activity, new RequestParams("n", "4"));
        MbiHttp.adFeedbackRequest(activity, new RequestParams("n", "5"));
        MbiHttp.orderRequest(activity, new RequestParams("n", "6"));
        MbiHttp.deeplinkRequest(activity, new RequestParams("n", "7"));
        // The requests run asynchronously, so the wait covers both the seven requests and the
        // preference write that follows the unique-id reply.
        assertTrue(Sdk.idleUntil(() -> Sdk.requests.size() == 7 && uploaded() != null));
        // Each expected path is followed by ?& and the form-encoded param.
        String[] urls = {"START_UNIQUEID_URL?&n=1", "START_URL?&n=2", "GAMEEVENT_URL?&n=3", "SDKEVENT_URL?&n=4",
                "FEEDBACK_URL?&n=5", "ORDER_URL?&n=6", "DEEPLINK_URL?&n=7"};
        for (String u : urls) {
            assertTrue(u, Sdk.requests.contains("GET /" + u));
        }
        assertEquals("true", uploaded());

        // The paths are read after initBasePath: the game log directory sits under MBI and the BI
        // app key, the device-id cache under MBI/MBICACHE, and the sdcard variant ends in the same
        // relative path.
        MBIConstant.DIR.initBasePath(activity);
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/MBI/test-bi-app-key/log", MBIConstant.DIR.MEMORY_CMBI_GAME_LOG_DIR);
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/MBI/MBICACHE/DEVICEID.log", MBIConstant.DIR.MEMORY_CMBI_MBICACHE_DEVICEID_DIR);
        assertTrue(MBIConstant.DIR.SDCARD_CMBI_GAME_LOG_DIR.endsWith(File.separator + "MBI/test-bi-app-key/log"));
    }

    /** A failed unique-id upload leaves the record unset. */
    @Test
    public void failedUniqueIdUploadIsNotRecorded() throws Exception {
        // Pointing the unique-id url at the server's fail path makes that request fail, so its
        // error is logged and no flag is written.
        MBIConstant.TARGETURL.START_UNIQUEID_URL = Sdk.url + "/fail?";
        MbiHttp.startUinqueIdRequest(activity, new RequestParams("n", "1"));
        assertTrue(Sdk.idleUntil(() -> Sdk.log("startUinqueIdRequest error").length() > 0));
        assertNull(uploaded());
    }
}
