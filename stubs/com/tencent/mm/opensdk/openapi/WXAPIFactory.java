/*
 * Stand-in for the WeChat OpenSDK's WXAPIFactory. The api it builds asks the PackageManager whether
 * WeChat (com.tencent.mm) is installed, and sendReq hands the request to WeChat as an Intent whose
 * extras are the request's fields. WeChat answers a payment or a share as it does, by starting the
 * app's <package>.wxapi.WXPayEntryActivity or WXEntryActivity with the response in the extras:
 * always cancelled by the user, so a payment is never made. handleIntent reads such a response back
 * and hands it to the handler.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayReq;

public class WXAPIFactory {
    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final int COMMAND_SENDMESSAGE_TO_WX = 2;
    private static final int COMMAND_PAY_BY_WX = 5;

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
                int type = req instanceof PayReq ? COMMAND_PAY_BY_WX
                        : req instanceof SendMessageToWX.Req ? COMMAND_SENDMESSAGE_TO_WX : 0;
                if (type != 0) {
                    BaseResp resp = new Answer(type);
                    resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
                    resp.transaction = req.transaction;
                    Bundle answer = new Bundle();
                    resp.toBundle(answer);
                    String entry = type == COMMAND_PAY_BY_WX ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity";
                    context.startActivity(new Intent().setClassName(context.getPackageName(), context.getPackageName() + entry)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtras(answer));
                }
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                int type = intent.getIntExtra("_wxapi_command_type", 0);
                if (type == 0) {
                    return false;
                }
                BaseResp resp = new Answer(type);
                resp.fromBundle(intent.getExtras());
                handler.onResp(resp);
                return true;
            }
        };
    }

    /* WeChat's answer of the given command type. */
    private static class Answer extends BaseResp {
        private final int type;

        Answer(int type) {
            this.type = type;
        }

        @Override
        public int getType() {
            return type;
        }
    }
}
