/*
 * Single callback slot SDKs use to report a type, data and result text.
 */
package com.common.face;

public interface ISlotCallback {

    /**
     * 结果返回
     * @param share_type 分享类型
     * @param obj        数据
     * @param result     结果信息
     */
    public void onCallback(int share_type, Object obj, String result);
}
