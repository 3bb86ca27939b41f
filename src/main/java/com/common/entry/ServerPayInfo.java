/*
 * A payment order prepared by the server: otherParam is its JSON (partnerid, prepayid, package,
 * noncestr, timestamp, sign) that WeixinProxy.pay turns into a WeChat PayReq.
 */
package com.common.entry;

public class ServerPayInfo {
    private final String otherParam;

    public ServerPayInfo(String otherParam) {
        this.otherParam = otherParam;
    }

    public String getOtherParam() {
        return otherParam;
    }
}
