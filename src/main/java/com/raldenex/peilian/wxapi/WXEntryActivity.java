/*
 * The activity WeChat starts to answer a share and its other requests (<app package>.wxapi.WXEntryActivity,
 * exported in the manifest): it hands its intent to the WeChat api, which passes the response on to
 * WeixinShareProxy's onResp, and closes.
 */
package com.raldenex.peilian.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.sellavex.share.wx.WeixinShareProxy;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, WeixinShareProxy.getWxAppId()).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        WeixinShareProxy.instance.onResp(resp);
    }
}
