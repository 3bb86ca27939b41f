/*
 * Stand-in for the WeChat OpenSDK's WXLaunchMiniProgram: the request that opens a mini program page.
 */
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXLaunchMiniProgram {
    public static class Req extends BaseReq {
        public String userName;
        public String path;
        public int miniprogramType;

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("userName", userName);
            bundle.putString("path", path);
            bundle.putInt("miniprogramType", miniprogramType);
        }
    }
}
