package com.ixraro.cyisdk.core.callback;

/**
 * ISDKCallback for a String result that is also told when the request starts and finishes.
 * onStart and onFinish do nothing unless overridden.
 */
public abstract class ISDKCallbackAbs implements ISDKCallback<String> {
    public void onStart() {
    }

    public void onFinish() {
    }
}
