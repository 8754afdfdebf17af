package com.zenlanor.cyisdk.customerservice;

import android.content.Context;

import com.ixraro.cyisdk.core.callback.ISDKCallback;

import java.util.ArrayList;
import java.util.List;

/** Test stand-in for the optional customer-service plug-in, found by name: keeps each init's context. */
public class CSManager {
    public static final List<Context> inits = new ArrayList<>();
    private static final CSManager instance = new CSManager();

    public static CSManager getInstance() {
        return instance;
    }

    public void init(Context context, ISDKCallback<String> callback) {
        inits.add(context);
        callback.onSuccess("ok");
    }
}
