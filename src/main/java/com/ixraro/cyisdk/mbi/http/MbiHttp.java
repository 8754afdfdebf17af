/*
 * Sends fire-and-forget GET reports to the endpoints in MBIConstant.TARGETURL and only logs what
 * comes back. All seven static methods follow one pattern: log the params, call HttpUtil.get with
 * the endpoint, the channel id from AppInfoUtil and the params, then handle the async reply in an
 * AsyncHttpResponseHandler. Nothing is returned to the caller, failures are only logged and never
 * retried here, and the status code and exception are ignored. The single piece of shared state
 * touched is the isUploadUniqueId preference, which only startUinqueIdRequest sets.
 */
package com.ixraro.cyisdk.mbi.http;

import android.content.Context;

import com.ixraro.cyisdk.core.utils.AppInfoUtil;
import com.ixraro.cyisdk.core.utils.HttpUtil;
import com.ixraro.cyisdk.mbi.constant.MBIConstant;
import com.ixraro.cyisdk.mbi.log.MBILog;
import com.ixraro.cyisdk.mbi.util.SPUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * Has no fields. Each method returns as soon as the request is queued, before any callback runs.
 */
public class MbiHttp {

    /**
     * params must not be null, because its toString is logged before the request is made; the same
     * holds for every method below.
     */
    public static void startUinqueIdRequest(final Context context, RequestParams params) {

        MBILog.getInstance().i("startUinqueIdRequest params: " + params.toString());
        HttpUtil.get(context, MBIConstant.TARGETURL.START_UNIQUEID_URL, AppInfoUtil.getChannelID(), params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // A success callback with a null body leaves the uploaded flag unset, so only a
                // reply that carries a body counts as uploaded.
                if (bytes != null) {
                    // The flag is stored as the string "true", not a boolean, so readers must
                    // compare it as text.
                    SPUtils.setIsUploadUniqueId(context, "true");  //只要请求成功，就设置已上传
                    // Decodes with the platform default charset. The body is only logged and never
                    // parsed.
                    String content = new String(bytes);
                    MBILog.getInstance().i("startUinqueIdRequest onSuccess content: " + content);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                MBILog.getInstance().e("startUinqueIdRequest onFailure");
                if (responseBody != null) {
                    String content = new String(responseBody);
                    MBILog.getInstance().e("startUinqueIdRequest error: " + content);
                }
            }
        });
    }

    /**
     * Same flow as above against START_URL, but a successful reply changes no state.
     */
    public static void startRequest(final Context context,RequestParams params){

        MBILog.getInstance().i("startRequest params: " + params.toString());
        HttpUtil.get(context, MBIConstant.TARGETURL.START_URL, AppInfoUtil.getChannelID(),params, new AsyncHttpResponseHandler() {


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                if (bytes != null) {
                    String content = new String(bytes);
                    MBILog.getInstance().i("startRequest onSuccess content: " + content);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                MBILog.getInstance().e("startRequest onFailure");
                if (responseBody != null) {
                    String content = new String(responseBody);
                    MBILog.getInstance().e("startRequest error: " + content);
                }
            }
        });
    }

    /**
     * Reports game events to GAMEEVENT_URL. The reply is logged only and does not affect the
     * caller.
     */
    public static void gameeventRequest(final Context context, RequestParams params) {

        MBILog.getInstance().i("gameeventRequest params: " + params.toString());
        HttpUtil.get(context, MBIConstant.TARGETURL.GAMEEVENT_URL, AppInfoUtil.getChannelID(), params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                if (bytes != null) {
                    String content = new String(bytes);
                    MBILog.getInstance().i("gameeventRequest onSuccess content: " + content);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                MBILog.getInstance().e("gameeventRequest onFailure");
                if (responseBody != null) {
                    String content = new String(responseBody);
                    MBILog.getInstance().e("gameeventRequest error: " + content);
                }
            }
        });
    }

    /**
     * Sends SDK events to SDKEVENT_URL with the same log-only handling.
     */
    public static void sdkEventRequest(final Context context, RequestParams params) {

        MBILog.getInstance().i("sdkEventRequest params: " + params.toString());
        HttpUtil.get(context, MBIConstant.TARGETURL.SDKEVENT_URL, AppInfoUtil.getChannelID(), params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                if (bytes != null) {
                    String content = new String(bytes);
                    MBILog.getInstance().i("sdkEventRequest onSuccess content: " + content);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                MBILog.getInstance().e("sdkEventRequest onFailure");
                if (responseBody != null) {
                    String content = new String(responseBody);
                    MBILog.getInstance().e("sdkEventRequest error: " + content);
                }
            }
        });
    }

    /**
     * Posts ad feedback to FEEDBACK_URL. On success or failure it only logs.
     */
    public static void adFeedbackRequest(final Context context,RequestParams params){

        MBILog.getInstance().i("adFeedbackRequest params: " + params.toString());
        HttpUtil.get(context, MBIConstant.TARGETURL.FEEDBACK_URL, AppInfoUtil.getChannelID(),params, new AsyncHttpResponseHandler() {


            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                if (bytes != null) {
                    String content = new String(bytes);
                    MBILog.getInstance().i("adFeedbackRequest onSuccess content: " + content);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                MBILog.getInstance().e("adFeedbackRequest onFailure");
                if (responseBody != null) {
                    String content = new String(responseBody);
                    MBILog.getInstance().e("adFeedbackRequest error: " + content);
                }
            }
        });
    }

    /**
     * Reports order data to ORDER_URL. A failure is only logged and the caller is not told.
     */
    public static void orderRequest(final Context context, RequestParams params) {

        MBILog.getInstance().i("orderRequest params: " + params.toString());
        HttpUtil.get(context, MBIConstant.TARGETURL.ORDER_URL, AppInfoUtil.getChannelID(), params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                if (bytes != null) {
                    String content = new String(bytes);
                    MBILog.getInstance().i("orderRequest onSuccess content: " + content);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                MBILog.getInstance().e("orderRequest onFailure");
                if (responseBody != null) {
                    String content = new String(responseBody);
                    MBILog.getInstance().e("orderRequest error: " + content);
                }
            }
        });
    }

    /**
     * Same flow against DEEPLINK_URL, but it logs through the dd and ee methods, where the other
     * methods here use i and e.
     */
    public static void deeplinkRequest(final Context context, RequestParams params) {

        MBILog.getInstance().dd("deeplinkRequest params: " + params.toString());
        HttpUtil.get(context, MBIConstant.TARGETURL.DEEPLINK_URL, AppInfoUtil.getChannelID(), params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                if (bytes != null) {
                    String content = new String(bytes);
                    MBILog.getInstance().dd("deeplinkRequest onSuccess content: " + content);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                // The failure is logged through ee, and a non-null body is logged after it;
                // statusCode and e are not used.
                MBILog.getInstance().ee("deeplinkRequest onFailure");
                if (responseBody != null) {
                    String content = new String(responseBody);
                    MBILog.getInstance().ee("deeplinkRequest error: " + content);
                }
            }
        });
    }
}
