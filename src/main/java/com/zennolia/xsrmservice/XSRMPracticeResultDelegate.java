/*
 * The practice view calls back through this interface; onPracticeStatus has an empty default, so
 * implementers may skip it.
 */
package com.zennolia.xsrmservice;

public interface XSRMPracticeResultDelegate {

    public void onPracticeResult(XSRMPracticeResult result);
    public boolean onPracticeAction(int action, int param);

    default void onPracticeStatus(XSServiceEnums.PlayState status){};   // sdk的状态变化
}
