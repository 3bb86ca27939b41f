/*
 * Runs WeChat Pay for an order prepared by a server and reports the result through a static
 * callback. initBase must run first to store the instance, copy the app id from WeixinParam and
 * register the api; pay then keeps the callback, builds a PayReq from the server's JSON and sends
 * it. The outcome arrives later in the static payRes, which can reach the callback without an
 * instance because mCallback is static.
 */
package com.sellavex.wx;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.common.constant.SlotConst;
import com.common.entry.ServerPayInfo;
import com.common.face.ISlotCallback;
import com.common.face.ISlotPay;
import com.raldenex.peilian.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeixinProxy implements ISlotPay {


	private IWXAPI mApi;
	public static WeixinProxy instance;
	private static String wxAppId;

	private static ISlotCallback mCallback;

    public WeixinProxy(){
    }

    @Override
    public void initBase() {
        instance = this;
        wxAppId = WeixinParam.getAppId();
	    mApi =  WXAPIFactory.createWXAPI(MainActivity.getCtx(), wxAppId, true);
	    mApi.registerApp(wxAppId);
    }

    public static void paySuc(){
	    // Each notifier drops the result silently while no pay call has stored a callback.
	    if(mCallback != null) mCallback.onCallback(SlotConst.PayRet.PAY_SUC, null, "支付成功");
	}
	public static void payFail(String msg){
	    if(mCallback != null) mCallback.onCallback(SlotConst.PayRet.PAY_FAIL, null, msg);
    }
	public static void payCancel( String msg){
        if(mCallback != null) mCallback.onCallback(SlotConst.PayRet.PAY_CANCEL, null, msg);
    }

    //进行微信支付
    @Override
    public void pay(ServerPayInfo pinfo, ISlotCallback callback){
	    mCallback = callback;
	    // Unlike the share proxy, a missing WeChat app is reported through the callback as a
	    // failure.
	    if (!mApi.isWXAppInstalled()) {
		    payFail("您还没有安装微信,无法支付");
		    return;
	    }

	    String otherParam = pinfo.getOtherParam();
	    PayReq req = new PayReq();
	    try {
		    // Keys are read in lowercase as sent by the server; a missing key leaves that field
		    // null, while text that fails to parse throws and becomes a failure carrying the
		    // exception's message.
		    JSONObject data = JSON.parseObject(otherParam);

		    req.appId = getWxAppId();
		    req.partnerId = data.getString("partnerid");
		    req.prepayId = data.getString("prepayid");
		    req.packageValue = data.getString("package");
		    req.nonceStr = data.getString("noncestr");
		    req.timeStamp = data.getString("timestamp");
		    req.sign = data.getString("sign");

	    } catch (Exception e) {
		    e.printStackTrace();
		    String msg = "微信数据处理异常:" + e.getMessage();
		    payFail(msg);
		    return;
	    }

	    try {
		    // A successful send gives no callback here; the result comes only through payRes.
		    if (!mApi.sendReq(req)) {
			    payFail("微信支付请求发送失败");
		    }
	    } catch (Exception e) {
		    e.printStackTrace();
		    String msg = "微信支付异常:" + e.getMessage();
            payFail(msg);
	    }
    }

    public Class<WeixinParam> getParamClass() {
        return WeixinParam.class;
    }


    @Override
    public String prePayOtherParam(){
        JSONObject ret = new JSONObject();
        ret.put("appId",wxAppId);
        return ret.toJSONString();
    }

    public static String getWxAppId() {
        return wxAppId;
    }

    public static void payRes(BaseResp resp){

        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            paySuc();
        } else {
            if( resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                payCancel("已取消");
                return;
            }
            // Codes not listed below still end as a failure with this default text, so every pay
            // response reaches the callback, unlike share responses.
            String errStr = "操作结束";
            if(resp.errCode == BaseResp.ErrCode.ERR_COMM){
                errStr = "无法进行微信支付";
            }else if (resp.errCode == BaseResp.ErrCode.ERR_SENT_FAILED){
                errStr = "发送失败";
            }else if (resp.errCode == BaseResp.ErrCode.ERR_UNSUPPORT){
                errStr = "暂不支持";
            }else if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED){
                errStr = "无法进行微信支付";
            }
            payFail(errStr);
        }
    }


    @Override
    public boolean checkCanPay() {
        return true;
    }
}
