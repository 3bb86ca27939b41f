/*
 * Result codes that the pay and share proxies pass as the first argument of ISlotCallback.onCallback.
 */
package com.common.constant;

public class SlotConst {
    public static class PayRet {
        public static final int PAY_SUC = 0;
        public static final int PAY_FAIL = 1;
        public static final int PAY_CANCEL = 2;
    }

    public static class ShareRetType {
        public static final int SHARE_SUC = 0;
        public static final int SHARE_CANCEL = 1;
        public static final int SHARE_FAIL = 2;
    }
}
