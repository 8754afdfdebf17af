/*
 * Holds the fixed strings and start-up paths for the MBI reporting layer: the endpoint URLs that
 * MbiHttp reads, per-event log file names, preference keys, dotted metadata keys and the on-device
 * directory layout. Most groups are plain constants, but APP_KEY, every TARGETURL entry and every
 * DIR path are non-final statics, so any code can reassign them and the value seen is whatever was
 * last written. The DIR paths stay null until DIR.initBasePath runs. That call needs
 * MBIServiceManager.getLogDirName to already return the per-game folder name.
 */
package com.ixraro.cyisdk.mbi.constant;

import android.content.Context;

import com.ixraro.cyisdk.mbi.manager.MBIServiceManager;
import com.ixraro.cyisdk.mbi.util.SDCardUtils;
import com.ixraro.cyisdk.mbi.util.SystemUtils;

import java.io.File;

public class MBIConstant {
    public static final String OS = "android";
    /**
     * Starts equal to DEFAULT and, being non-final, can be replaced once a real key is known.
     */
    public static String APP_KEY = "-1";

    public static final String DEFAULT = "-1";

    public static final String SDK_VER = "v1.89";

    public static final int REQUEST_TIMES = 1;

    /**
     * Each entry except TARGETURL_NEWMBI ends with "?", so request parameters follow the path
     * directly. MbiHttp reads these fields when each request is sent, so reassigning one redirects
     * later requests.
     */
    public static class TARGETURL {

        public static String TARGETURL_NEWMBI = "http://upload.example:81/AppServer/UploadFileServlet";

        public static String START_URL = "https://sdk.example/httpsdk/sdkstart.html?";
        public static String START_UNIQUEID_URL = "https://sdk.example/httpsdk/uniqueid.html?";
        public static String GAMEEVENT_URL = "https://sdk.example/httpsdk/gameevent.html?";
        public static String SDKEVENT_URL = "https://sdk.example/httpsdk/sdk_event.html?";
        public static String FEEDBACK_URL = "https://sdk.example/httpsdk/sdk_ad_feedback.html?";
        public static String ORDER_URL = "https://sdk.example/httpsdk/sdk_order.html?";
        public static String DEEPLINK_URL = "https://sdk.example/httpsdk/deeplink.html?";
    }

    /**
     * The names up to CRASHERROR are complete log file names, one per event type. The last four
     * are only a prefix, suffixes and a folder suffix for building names, not full file names.
     */
    public static class LOGNAME {
        public static final String SDK_START = "sdkstart.log";
        public static final String INVITATION = "invitation.log";
        public static final String INVITATIONBUT = "invitationbut.log";
        public static final String PAGEBUT = "pagebut.log";
        public static final String ASKHELP = "askhelp.log";
        public static final String ANSWERHELP = "answerhelp.log";
        public static final String FINISHSHARE = "finishshare.log";
        public static final String GAME = "gameevent.log";

        public static final String OPENBANNER = "banner.log";
        public static final String CLICKBANNER = "bannerbut.log";

        public static final String BIND = "bindplatid.log";
        public static final String SWITCH = "changeplatid.log";
        public static final String UNBIND = "unbindplatid.log";
        public static final String TOKEN = "gettoken.log";
        public static final String SHARE = "share.log";
        public static final String RECHANGEBUT = "rechargebut.log";
        public static final String ADWORDS = "adactive.log";
        public static final String ACTIVE = "active.log";

        public static final String CRASHERROR = "crasherror.log";


        public static final String ZIP_FILE_START = "MBI001";
        public static final String ZIP_FILE_ENDS = ".zip";
        public static final String LOG_PATH_FORZIP_DIR_ENDS = "ForZip";
        public static final String LOG_FILE_ENDS = ".log";
    }

    /**
     * Each location has a MEMORY_ variant under app-internal storage and an SDCARD_ variant under
     * external storage. All stay null until initBasePath has run.
     */
    public static class DIR {
        public static String MEMORY_DIR;
        public static String SDCARD_DIR;
        public static String MEMORY_MBI_DIR;
        public static String SDCARD_MBI_DIR;
        public static String MEMORY_MBI_GAME_DIR;
        public static String SDCARD_MBI_GAME_DIR;
        public static String MEMORY_CMBI_GAME_LOG_DIR;
        public static String SDCARD_CMBI_GAME_LOG_DIR;
        public static String MEMORY_CMBI_MBICACHE_DIR;
        public static String SDCARD_CMBI_MBICACHE_DIR;
        public static String MEMORY_CMBI_MBICACHE_DEVICEID_DIR;
        public static String SDCARD_CMBI_MBICACHE_DEVICEID_DIR;

        /**
         * Builds every path from the two base paths, and each line uses a value set on an earlier
         * line, so the order of assignments must be kept. Example: with internal base /x/files and
         * log dir name g, MEMORY_MBI_DIR is /x/files/MBI, MEMORY_MBI_GAME_DIR is /x/files/MBI/g
         * and MEMORY_CMBI_GAME_LOG_DIR is /x/files/MBI/g/log. Running it again recomputes
         * everything, so a changed log dir name takes effect.
         */
        public static void initBasePath(Context context) {
            MEMORY_DIR = SystemUtils.getMemoryFilesPath(context);
            SDCARD_DIR = SDCardUtils.getSDcardPath();
            MEMORY_MBI_DIR = MEMORY_DIR + File.separator + "MBI";
            SDCARD_MBI_DIR = SDCARD_DIR + File.separator + "MBI";

            // The game folder sits under MBI and takes its name from MBIServiceManager, so
            // per-game logs are kept apart while MBICACHE below is shared by all games.
            MEMORY_MBI_GAME_DIR = MEMORY_MBI_DIR + File.separator + MBIServiceManager.getLogDirName();
            SDCARD_MBI_GAME_DIR = SDCARD_MBI_DIR + File.separator + MBIServiceManager.getLogDirName();
            MEMORY_CMBI_GAME_LOG_DIR = MEMORY_MBI_GAME_DIR + File.separator + "log";
            SDCARD_CMBI_GAME_LOG_DIR = SDCARD_MBI_GAME_DIR + File.separator + "log";

            MEMORY_CMBI_MBICACHE_DIR = MEMORY_MBI_DIR + File.separator + "MBICACHE";
            SDCARD_CMBI_MBICACHE_DIR = SDCARD_MBI_DIR + File.separator + "MBICACHE";
            // Despite the DIR suffix, these two values are file paths ending in DEVICEID.log
            // inside MBICACHE, not directories.
            MEMORY_CMBI_MBICACHE_DEVICEID_DIR = MEMORY_CMBI_MBICACHE_DIR + File.separator + "DEVICEID.log";
            SDCARD_CMBI_MBICACHE_DEVICEID_DIR = SDCARD_CMBI_MBICACHE_DIR + File.separator + "DEVICEID.log";
        }
    }

    /**
     * Preference store name, its keys, and SP_VALUE_SUCCEED, which is a stored value rather than a
     * key.
     */
    public static class SP {
        public static final String SP_VALUE_SUCCEED = "succeed";

        public static final String SP_FILENAME = "mbi_sp";
        public static final String SP_KEY_ACTIVE = "active";
        public static final String SP_KEY_REFERRER = "referrer";
        public static final String SP_KEY_CREATEDIR = "create_dir";
        public static final String SP_KEY_UNIQUEID = "uniqueid";
        public static final String SP_KEY_IS_UPLOAD_UNIQUEID = "isUploadUniqueId";
    }

    public static class META_CONFIG {
        public static final String MBI_APP_KEY = "mbi.app_key";
        public static final String MBI_ADWORDS_ID = "mbi.adwords_id";
        public static final String MBI_ADWORDS_LABLE = "mbi.adwords_lable";
        public static final String MBI_UPLOAD_URL = "mbi.upload_url";
    }
}
