/*
 * Builds MBI request parameters and sends them through MbiHttp, and appends crash lines to a local
 * file. Each send method starts from commonParams, which adds app key, channel, os and SDK
 * version, then adds its own fields and hands the params to the order or ad-feedback request.
 * printCrashErrorLog sets up the base path when it is missing, creates the log folder and appends
 * one UTF-8 line per call.
 */
package com.ixraro.cyisdk.mbi.manager;

import android.content.Context;

import com.ixraro.cyisdk.core.utils.AppInfoUtil;
import com.ixraro.cyisdk.mbi.constant.MBIConstant;
import com.ixraro.cyisdk.mbi.http.MbiHttp;
import com.ixraro.cyisdk.mbi.log.MBILog;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Builds the MBI events and hands them to MbiHttp, and writes the crash log.
 */
public class MBILogManager {

    /**
     * Order (pay) event. Null values are left out of the request.
     */
    public static void sendOrderEvent(Context context, String cyId, String orderId, String goodsId,
                                      String goodsPrice, String appsflyerId, String firebaseId) {
        // The shared fields go in first and the order fields after them.
        RequestParams params = commonParams();
        params.put("cyId", cyId);
        params.put("orderId", orderId);
        params.put("goodsId", goodsId);
        params.put("goodsPrice", goodsPrice);
        params.put("appsflyerId", appsflyerId);
        params.put("firebaseId", firebaseId);
        MbiHttp.orderRequest(context, params);
    }

    /**
     * Ad and analytics feedback event; jsonData is the event's values as a JSON string.
     */
    public static void sendFeedbackEvent(Context context, String eventName, String source,
                                         String firebaseInstanceId, String cyId, String jsonData) {
        RequestParams params = commonParams();
        params.put("eventName", eventName);
        params.put("source", source);
        params.put("firebaseInstanceId", firebaseInstanceId);
        params.put("cyId", cyId);
        params.put("jsonData", jsonData);
        MbiHttp.adFeedbackRequest(context, params);
    }

    /**
     * Appends "time|crashType|errorType" (time in milliseconds) to the crash log of the game's
     * MBI log folder.
     */
    public static void printCrashErrorLog(Context context, String crashType, String errorType) {
        // A null directory means the base paths have not been set yet; the test set-up also resets
        // it to null.
        if (MBIConstant.DIR.MEMORY_CMBI_GAME_LOG_DIR == null) {
            MBIConstant.DIR.initBasePath(context);
        }
        File dir = new File(MBIConstant.DIR.MEMORY_CMBI_GAME_LOG_DIR);
        // mkdirs returns false when the folder already exists. Its result is ignored, and a real
        // failure shows up as an IOException when the file is opened.
        dir.mkdirs();
        File file = new File(dir, MBIConstant.LOGNAME.CRASHERROR);
        // The true flag opens the file in append mode, so each call adds a line.
        // try-with-resources closes the writer even when write throws.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            // Example: time 1234, crashType "anr" and errorType "main" give the line
            // "1234|anr|main".
            writer.write(System.currentTimeMillis() + "|" + crashType + "|" + errorType + "\n");
        } catch (IOException e) {
            // The failure is only logged, always, so the caller never gets an exception from crash
            // logging.
            MBILog.getInstance().ee("printCrashErrorLog failed: " + e);
        }
    }

    /**
     * Fields sent with both MBI requests. App key and channel are read from what AppInfoUtil
     * loaded.
     */
    private static RequestParams commonParams() {
        RequestParams params = new RequestParams();
        params.put("appKey", AppInfoUtil.getBIAppKey());
        params.put("channel", AppInfoUtil.getCmbiChannelId());
        params.put("os", MBIConstant.OS);
        params.put("sdkVersion", MBIConstant.SDK_VER);
        return params;
    }
}
