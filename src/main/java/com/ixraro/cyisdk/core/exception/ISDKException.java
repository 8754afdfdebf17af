package com.ixraro.cyisdk.core.exception;

/**
 * SDK error with a numeric code and a message.
 */
public class ISDKException extends Exception {
    private final int code;

    public ISDKException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
