/*
 * Tests NetWorkUtil's helpers against the Robolectric activity and a local test server:
 * connectivity, the local address, the query-string builder and the asynchronous external-ip
 * lookup. The lookup is pointed at the server by setting the billing release url. It reports
 * through an ISDKCallbackAbs whose calls are recorded in order in the shared got list. A
 * successful lookup also stores the ip in DeviceInfoUtil; a failed one stores nothing.
 */
package com.ixraro.cyisdk.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixraro.cyisdk.Sdk;
import com.ixraro.cyisdk.core.callback.ISDKCallbackAbs;
import com.ixraro.cyisdk.core.exception.ISDKException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetWorkUtilTest {
    private Activity activity;
    /**
     * Callback calls in the order they happen; each test waits until finish appears before
     * checking the list.
     */
    private final List<String> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Sdk.start();
    }

    /**
     * Records each callback step as short text, so the whole sequence of start, result or error,
     * and finish can be compared as one list.
     */
    private ISDKCallbackAbs callback() {
        return new ISDKCallbackAbs() {
            @Override public void onStart() { got.add("start"); }
            @Override public void onFinish() { got.add("finish"); }
            @Override public void onSuccess(String ip) { got.add("ip " + ip); }
            @Override public void onError(ISDKException e) { got.add("error"); }
        };
    }

    /** Job 19: network state, local address, external ip from the billing host stored, query string. */
    @Test
    public void networkHelpers() throws Exception {
        assertTrue(NetWorkUtil.isNetworkConnected(activity));
        assertFalse(NetWorkUtil.isNetworkConnected(null));
        assertNotNull(NetWorkUtil.getLocalIpAddress(activity));

        // The ip request goes to the billing host, so pointing the billing release url at the test
        // server routes it there.
        Sdk.config("billing_release_url", Sdk.url);
        NetWorkUtil.getDeviceExternalIP(activity, callback());
        assertTrue(Sdk.idleUntil(() -> got.contains("finish")));
        assertEquals("[start, ip 203.0.113.7, finish]", got.toString());
        assertEquals("203.0.113.7", DeviceInfoUtil.getInstance(activity).getExternalIP());
        assertEquals("GET /billing/cyou/sys/ip.json", Sdk.requests.get(0));

        // The builder appends ?& and then each key and value form-encoded, so the space becomes +
        // and the & becomes %26.
        assertEquals("http://h/p?&a=x+y%26z", NetWorkUtil.getQueryStirngUrl("http://h/p", new JSONObject("{\"a\":\"x y&z\"}")));
    }

    /** A failing answer reaches onError and stores nothing; getQueryStirngUrl's null and empty cases. */
    @Test
    public void externalIpFailureAndQueryEdges() throws Exception {
        Sdk.config("billing_release_url", Sdk.url + "/fail");
        NetWorkUtil.getDeviceExternalIP(activity, callback());
        assertTrue(Sdk.idleUntil(() -> got.contains("finish")));
        assertEquals("[start, error, finish]", got.toString());
        assertEquals("", DeviceInfoUtil.getInstance(activity).getExternalIP());

        // A null url gives null, a null JSON object gives the url unchanged, and an empty object
        // still adds the question mark.
        assertNull(NetWorkUtil.getQueryStirngUrl(null, new JSONObject()));
        assertEquals("b", NetWorkUtil.getQueryStirngUrl("b", null));
        assertEquals("b?", NetWorkUtil.getQueryStirngUrl("b", new JSONObject()));
    }
}
