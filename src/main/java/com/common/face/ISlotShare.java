/*
 * Share SDK contract: share sends ShareInfo and reports the outcome through ISlotCallback.
 */
package com.common.face;

import com.common.entry.ShareInfo;

public interface ISlotShare extends ISlotBase {

    /**
     * 做分享
     * @param callback  回调函数
     * @param shareInfo 分享信息
     */
    public void share(ISlotCallback callback, ShareInfo shareInfo);
}
