package com.ixraro.cyisdk.core.callback;

/**
 * One-shot result callback: the plug-ins answer with a single value, usually a JSON string.
 */
public interface ISDKStringCallback<T> {
    void finish(T result);
}
