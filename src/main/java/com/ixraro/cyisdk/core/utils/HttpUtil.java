package com.ixraro.cyisdk.core.utils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Asynchronous HTTP over one AsyncHttpClient shared by the whole SDK.
 */
public class HttpUtil {
    private static final AsyncHttpClient client = new AsyncHttpClient() {
        /**
         * Each request gets its own context over the shared one, so requests in flight together
         * do not overwrite each other's connection and route in it.
         */
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient, HttpContext httpContext,
                HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context) {
            return super.newAsyncHttpRequest(httpClient, new BasicHttpContext(httpContext), uriRequest, contentType,
                    responseHandler, context);
        }
    };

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
