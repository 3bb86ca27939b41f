/*
 * Payment SDK contract: checkCanPay tells whether paying is possible, prePayOtherParam supplies
 * extra pre-order JSON, and pay runs with server-issued parameters and reports through
 * ISlotCallback.
 */
package com.common.face;

import com.common.entry.ServerPayInfo;

public interface ISlotPay extends ISlotBase {

    /**
     * 支付
     * @param clientParam 服务器返回的支付参数
     * @param callback　　回调函数
     */
    public void pay(ServerPayInfo clientParam, ISlotCallback callback);

    /**
     * 预申请其他参数
     * @return　ｊｓｏｎ格式
     */
    public String prePayOtherParam();

    /**
     * 是否可以支付
     * @return true 为可以, false 不能支付
     */
    public boolean checkCanPay();

}
