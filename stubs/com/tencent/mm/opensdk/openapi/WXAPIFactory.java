/*
 * Stand-in for the WeChat OpenSDK's WXAPIFactory. The api it builds asks the PackageManager whether
 * WeChat (com.tencent.mm) is installed, and sendReq hands the request to WeChat as an Intent whose
 * extras are the request's fields; it never reports a payment as made (WeChat's answer would come
 * back through the app's callbacks, and nothing here sends one).
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registered;

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean registerApp(String id) {
                registered = id;
                return isWXAppInstalled();
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!isWXAppInstalled()) {
                    return false;
                }
                Bundle extras = new Bundle();
                extras.putString("appId", registered != null ? registered : appId);
                req.toBundle(extras);
                Intent intent = new Intent(req.getClass().getName()).setPackage(WECHAT_PACKAGE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(extras);
                context.startActivity(intent);
                return true;
            }
        };
    }
}
