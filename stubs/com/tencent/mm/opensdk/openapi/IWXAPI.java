/*
 * Stand-in for the WeChat OpenSDK's IWXAPI (Maven Central serves the SDK only as an aar): the calls
 * the app makes on it. WXAPIFactory builds the working object.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean isWXAppInstalled();

    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
