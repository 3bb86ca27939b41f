/*
 * Keeps one static WeChat app id, so every instance and subclass reads and writes the same value.
 */
package com.sellavex.share.wx;

public class WeixinShareParam {

    private static String appId;

    public WeixinShareParam() {
    }

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String scheme) {
        WeixinShareParam.appId = scheme;
    }
}
