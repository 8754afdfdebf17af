package com.ixraro.cyisdk.core.callback;

import com.ixraro.cyisdk.core.exception.ISDKException;

/**
 * Result callback with separate success and error paths.
 */
public interface ISDKCallback<T> {
    void onSuccess(T data);

    void onError(ISDKException e);
}
