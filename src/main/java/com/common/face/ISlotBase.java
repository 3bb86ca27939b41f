/*
 * Base contract for slot SDKs: initBase sets up the underlying SDK.
 */
package com.common.face;

public interface ISlotBase {

    /**
     * 初始化sdk
     */
    public void initBase();
}
