/*
 * Keeps one process-wide Alipay app id; getAppId returns null until setAppId runs.
 */
package com.ralrenex;

public class AlipayParam {

    /**
     * appid
     */
    private static String appId;

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String appid) {
        AlipayParam.appId = appid;
    }
}
