/*
 * Stand-in for the WeChat OpenSDK's SendMessageToWX: the request that shares a message to a chat
 * (scene 0) or the timeline (scene 1).
 */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class SendMessageToWX {
    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putInt("scene", scene);
            if (message != null) {
                message.toBundle(bundle);
            }
        }
    }
}
