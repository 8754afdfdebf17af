package com.ixraro.cyisdk.core.constant;

/**
 * Paths appended to the billing and account hosts.
 */
public class HttpConstants {
    public static final String URL_PROD_BILLING = "/billing";
    public static final String URL_PROD_ACCOUNT_FOREIGN = "/account/foreign";
}
