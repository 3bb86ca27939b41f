/*
 * Keeps the static WeChat app id for the pay side and offers two launch helpers that build a
 * fresh, unregistered api object from it on every call: one opens the WeChat home screen, one
 * opens a mini program page.
 */
package com.sellavex.wx;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.Toast;

import com.raldenex.peilian.MainActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeixinParam {

    private static String appId;

    public WeixinParam() {
    }

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String scheme) {
        WeixinParam.appId = scheme;
    }

    public static String openWx(){
        String appId = WeixinParam.getAppId();
        IWXAPI api = WXAPIFactory.createWXAPI(MainActivity.getCtx(), appId, false);
        if (api.isWXAppInstalled()) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            ComponentName cmp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.LauncherUI");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // NEW_TASK lets the start succeed from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cmp);
            MainActivity.getCtx().startActivity(intent);
            // Results are the strings "true" and "false", not booleans.
            return "true";
        }
        Toast.makeText(MainActivity.getCtx(), "微信未安装", Toast.LENGTH_SHORT).show();
        return "false";
    }

    public static void openMiniProgram(int ciId){
        String appId = WeixinParam.getAppId();
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        IWXAPI api = WXAPIFactory.createWXAPI(MainActivity.getCtx(), appId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINI_PROGRAM_ID"; // 填小程序原始id
        // ciId is appended as a query parameter, e.g. 42 gives pages/kefu/index?ciId=42.
        req.path = "pages/kefu/index?ciId=" + ciId;                  //拉起小程序页面的可带参路径
        req.miniprogramType = 0;// 可选打开 开发版，体验版和正式版
        api.sendReq(req);
    }
}
