/*
 * The slot SDKs the app pays through, each with the numeric id that Flutter passes as a pay type
 * (getPayOther compares it with SDK_WX.getSdkId()).
 */
package com.common.constant;

public enum SdkType {
    SDK_WX(1);

    private final int sdkId;

    SdkType(int sdkId) {
        this.sdkId = sdkId;
    }

    public int getSdkId() {
        return sdkId;
    }
}
