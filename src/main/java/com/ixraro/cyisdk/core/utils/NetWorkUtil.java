/*
 * Gathers network facts for the SDK: whether an active network is available, a local IP address
 * found through up to three fallbacks, and the public IP as reported by the billing server.
 * getLocalIpAddress tries interface enumeration first, then Wi-Fi connection info, then Wi-Fi DHCP
 * info, and each helper returns null on failure so the next one runs. getDeviceExternalIP is
 * asynchronous: it forwards the HTTP handler's start, finish, success and error events to the
 * caller's callback and stores the returned address in DeviceInfoUtil.
 */
package com.ixraro.cyisdk.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.ixraro.cyisdk.core.callback.ISDKCallbackAbs;
import com.ixraro.cyisdk.core.exception.ISDKException;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONObject;

public class NetWorkUtil {

    /**
     * Returns false for a null context or when there is no active network; otherwise it returns
     * whether that network reports itself available.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 获取机器内网地址
     *
     * @param context
     * @return 内网地址，不保证一定能获取到，可能返回null
     */
    public static String getLocalIpAddress(Context context) {
        // The interface scan runs first and can return an address from any interface; the two
        // Wi-Fi sources are asked only when it yields nothing, and null comes back if all three
        // fail.
        String reStr = getIpAddress1();
        if (reStr != null) {
            return reStr;
        } else {
            reStr = getIpAddress2(context);
            if (reStr != null) {
                return reStr;
            } else {
                reStr = getIpAddress3(context);
                if (reStr != null) {
                    return reStr;
                }
            }
        }
        return null;
    }

    // 获取内网IP方式1
    private static String getIpAddress1() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Takes the first address, in interface enumeration order, that is neither
                    // loopback nor link-local; this can be an IPv6 address, since getInetAddresses
                    // returns both kinds.
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {

        }
        return null;
    }

    // 获取内网IP方式2
    private static String getIpAddress2(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            // 0 means no Wi-Fi address; null lets the next method be tried.
            if (ipAddress == 0) return null;
            int[] aryIp = new int[]{(ipAddress & 0xFF), ((ipAddress >> 8) & 0xFF), ((ipAddress >> 16) & 0xFF),
                    ((ipAddress >> 24) & 0xFF)};
            return "" + aryIp[0] + "." + aryIp[1] + "." + aryIp[2] + "." + aryIp[3];
        } catch (Exception e) {

        }
        return null;
    }

    // 获取内网IP方式3
    private static String getIpAddress3(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            // A zero address is treated as none and gives null; any exception, such as a missing
            // Wi-Fi service, also ends in null.
            return dhcpInfo.ipAddress == 0 ? null : Formatter.formatIpAddress(dhcpInfo.ipAddress);
        } catch (Exception e) {

        }
        return null;
    }

    
    /**
     * 获取机器外网地址
     */
    public static void getDeviceExternalIP(final Context context, final ISDKCallbackAbs callback) {

        try {
            // The request goes to the billing base URL plus "/cyou/sys/ip.json" along with the
            // channel ID. An exception thrown while starting it goes to callback.onError with code
            // 99999, the code every failure path in this method uses.
            HttpUtil.get(context, AppInfoUtil.getUrlBilling() + "/cyou/sys/ip.json", AppInfoUtil.getChannelID(), null,
                    new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            callback.onStart();
                            LogUtil.d("Get Device ExternalIP: onStart");
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            callback.onFinish();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                if (responseBody != null) {
                                    String strResult = new String(responseBody);
                                    LogUtil.d("Get Device ExternalIP onSuccess: " + strResult);
                                    // The body must parse as a JSON object, or the catch below
                                    // reports the parser's message; a missing "ip" key yields ""
                                    // from optString, and that value is both stored and passed on.
                                    JSONObject responseJSONObject = new JSONObject(strResult);

                                    DeviceInfoUtil.getInstance(context).setExternalIP(
                                            responseJSONObject.optString("ip"));

                                    callback.onSuccess(responseJSONObject.optString("ip"));
                                } else {
                                    LogUtil.d("Get Device ExternalIP onSuccess: ResponseBody is null.");
                                    callback.onError(new ISDKException(99999,
                                            "Response is null"));
                                }
                            } catch (Exception e) {
                                LogUtil.e(e);
                                callback.onError(new ISDKException(99999, e.getMessage()));
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            if (responseBody != null) {
                                LogUtil.d("Get Device ExternalIP onFailure: " + (new String(responseBody)));
                            } else {
                                LogUtil.d("Get Device ExternalIP onFailure: ResponseBody is null");
                            }
                            callback.onError(new ISDKException(99999, error.getMessage()));
                        }
                    });

        } catch (Exception e) {
            LogUtil.e(e);
            callback.onError(new ISDKException(99999, e.getMessage()));
        }
    }

    /**
     * 编译URL
     */
    public static String getQueryStirngUrl(String baseUrl, JSONObject params) throws Exception {
        if (baseUrl == null) {
            return null;
        } else {
            StringBuffer sb = new StringBuffer();
            sb.append(baseUrl);
            if (params != null) {
                sb.append("?");
                Iterator<String> it = params.keys();
                while (it.hasNext()) {
                    String name = it.next();
                    String value = URLEncoder.encode(params.getString(name), "utf-8");
                    sb.append("&").append(name).append("=").append(value);
                }
            }
            return sb.toString();
        }
    }
}
