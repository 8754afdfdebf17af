package com.ixraro.cyisdk.core.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Asynchronous HTTP over one AsyncHttpClient shared by the whole SDK.
 */
public class HttpUtil {
    private static final AsyncHttpClient client = new AsyncHttpClient();

    /**
     * GET url with params (null for none) appended as the query string; the channel id goes in a
     * "channelId" request header. The handler answers on the Looper of the thread that created
     * it, or on the request thread when that thread had none.
     */
    public static void get(Context context, String url, String channelId, RequestParams params,
                           AsyncHttpResponseHandler responseHandler) {
        LogUtil.d("HttpUtil get url: " + url + ", channelId: " + channelId + ", params: " + params);
        Header[] headers = {new BasicHeader("channelId", channelId)};
        client.get(context, url, headers, params, responseHandler);
    }
}
