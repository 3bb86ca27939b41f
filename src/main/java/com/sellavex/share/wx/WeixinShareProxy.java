/*
 * Sends image or web-link shares to WeChat through the Open SDK and reports the outcome to a
 * callback. setAppId must run before initBase, which copies the id and builds the registered api
 * that share and both send paths use. share keeps the callback, then shareOne reads the options
 * from the ShareInfo JSON and routes to sendImg or sendLink. The SDK's answer later arrives in
 * onResp, which maps its error code onto the stored callback.
 */
package com.sellavex.share.wx;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.common.constant.SlotConst;
import com.common.entry.ShareInfo;
import com.common.face.ISlotCallback;
import com.common.face.ISlotShare;
import com.raldenex.peilian.MainActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.sellavex.WxUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WeixinShareProxy extends WeixinShareParam implements ISlotShare {


	// IWXAPI 是第三方app和微信通信的openapi接口
	private IWXAPI api;

	private ISlotCallback mCallback;
	public static WeixinShareProxy instance;
	/**
	 * ST_IMG and ST_LINK are the accepted shareType values; the SCENE_* values are compared
	 * against shareScene.
	 */
	int ST_IMG = 1;
	int ST_LINK = 2;
	int SCENE_TIMELINE = 1;
	int SCENE_FRIEND = 2;

	private static String wxAppId;
	private static ISlotCallback mLoginCallback;

    public WeixinShareProxy(){
	    instance = this;
    }

    @Override
    public void initBase() {
        // Reads the inherited static id, so setAppId must have run first; a later setAppId call
        // does not change the api registered here.
        wxAppId = getAppId();
	    // 通过WXAPIFactory工厂，获取IWXAPI的实例
	    api = WXAPIFactory.createWXAPI(MainActivity.getCtx(), wxAppId, false);
	    // 将该app注册到微信
        api.registerApp(wxAppId);
    }

    @Override
    public void share(ISlotCallback callback, ShareInfo sinfo) {
	    // The callback is stored before the install check, but when WeChat is missing only a toast
	    // is shown and the callback is never invoked.
	    mCallback = callback;
	    if (!api.isWXAppInstalled()) {
		    Toast.makeText(MainActivity.getCtx(), "您还没有安装微信,无法分享", Toast.LENGTH_SHORT).show();
		    return;
	    }
	    shareOne(sinfo);
    }

    public Class<WeixinShareParam> getParamClass() {
        return WeixinShareParam.class;
    }


	/**
	 * Only responses whose type is 2 reach the callback; others are merely logged. The transaction
	 * string is passed on unchanged, and the requests built here set it to shareObjId.
	 */
	public void onResp(BaseResp baseResp){
		if (baseResp.getType() == 2){
			String tid = baseResp.transaction;
			if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
				System.out.println("分享成功");
				mCallback.onCallback(SlotConst.ShareRetType.SHARE_SUC, tid, "分享成功");
			} else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
				System.out.println("取消分享");
				mCallback.onCallback(SlotConst.ShareRetType.SHARE_CANCEL, tid, "取消分享");
			}else if (baseResp.errCode == BaseResp.ErrCode.ERR_COMM){
				System.out.println("无法进行微信分享");
				mCallback.onCallback(SlotConst.ShareRetType.SHARE_FAIL, tid, "无法进行微信分享");
			}else if (baseResp.errCode == BaseResp.ErrCode.ERR_SENT_FAILED){
				System.out.println("发送失败");
				mCallback.onCallback(SlotConst.ShareRetType.SHARE_FAIL, tid, "发送失败");
			}else if (baseResp.errCode == BaseResp.ErrCode.ERR_UNSUPPORT){
				System.out.println("暂不支持");
				mCallback.onCallback(SlotConst.ShareRetType.SHARE_FAIL, tid, "暂不支持");
			}else if (baseResp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED){
				System.out.println("无法进行微信分享");
				mCallback.onCallback(SlotConst.ShareRetType.SHARE_FAIL, tid, "无法进行微信分享");
			}
			else {
				System.out.println("操作结束");
			}
		}else{
			System.out.println("未知微信消息type:"+baseResp.getType()+",code:"+baseResp.errCode);
		}
	}

	public void shareOne(ShareInfo sinfo){
		JSONObject info = (JSONObject) sinfo.getOtherParam();
		int shareType = info.getIntValue("shareType");
		int shareScene = info.getIntValue("shareScene");
		int shareObjId = info.getIntValue("shareObjId");
		boolean isSceneTimeLine = (shareScene == SCENE_TIMELINE);
		// shareScene 1 (SCENE_TIMELINE) becomes SDK scene 1; every other value, including 2 or a
		// missing key read as 0, becomes scene 0.
		int scene = isSceneTimeLine ? 1:0;
		String title = info.getString("title");
		String description = info.getString("desc");
		String webpageUrl = info.getString("linkUrl");
		String imgPath = info.getString("imgPath");
		String iconRPath = info.getString("iconPath");
		// A shareType other than 1 or 2 sends nothing, so no response and no callback follow.
		if( shareType == ST_IMG){
			sendImg(imgPath, shareObjId + "","",scene);
		}else if(shareType == ST_LINK){
			sendLink(webpageUrl, title, description, shareObjId + "","",scene, iconRPath);
		}

	}

	private void sendImg(String imgPath,String type,String img_pkg,int scene){
		Bitmap bmp = BitmapFactory.decodeFile(imgPath);
		if (bmp == null) {
			return;
		}
		WXImageObject imgObj = new WXImageObject(bmp);

		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;
		// 设置附加消息
		msg.messageExt = img_pkg;

		// 设置缩略图
		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 80, 80, true);
		// The 80x80 thumbnail has to be scaled before this recycle, because a recycled bitmap can
		// no longer be read.
		bmp.recycle();
		msg.thumbData = WxUtil.bmpToByteArrayOld(thumbBmp, true);

		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = type;
		req.message = msg;
		req.scene = scene;

		// 调用api接口发送数据到微信
		api.sendReq(req);
	}

	/**
	 * The icon is scaled to a THUMB_SIZE square, 150x150, whatever its aspect ratio.
	 */
	private void sendLink(String webpageUrl, String title,String description,String type,String img_pkg,int scene,String icon){

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = webpageUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description = description;
		msg.messageExt = img_pkg;
		// 设置缩略图

		Bitmap bmp = getDiskBitmap(icon);
		if (bmp != null) {
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
			msg.thumbData = WxUtil.bmpToByteArrayOld(thumbBmp, true);
		}
		// 构造一个Req
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = type;
		req.message = msg;
		req.scene = scene;

		// 调用api接口发送数据到微信
		api.sendReq(req);
	}
	private static final int THUMB_SIZE = 150;



	/**
	 * Looks the path up in the app's assets first and, if opening it throws, reads it as a plain
	 * file path. Returns null when the file is missing in both places or decodeStream cannot
	 * decode the bytes.
	 */
	private Bitmap getDiskBitmap(String pathString){
		Bitmap bitmap = null;
		try {
			InputStream inputStream = MainActivity.getCtx().getAssets().open(pathString);
			bitmap = BitmapFactory.decodeStream(new BufferedInputStream(inputStream));
			inputStream.close();
		} catch (Exception e) {
			try {
				// 不在assets中时，按文件路径读取
				FileInputStream fileInputStream = new FileInputStream(pathString);
				BufferedInputStream inputStream = new BufferedInputStream(fileInputStream);
				bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	public void compressBmpToFile(Bitmap bmp, File file){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 80;
		bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
		// 质量降到0为止，避免传入负数
		while ( (baos.toByteArray().length / 1024) > 100 && options > 0) {

			baos.reset();

			options = options - 10;
			bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
		}

		try {

			file.delete();

			file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Returns null until initBase has run.
	 */
	public static String getWxAppId() {
		return wxAppId;
	}

}
