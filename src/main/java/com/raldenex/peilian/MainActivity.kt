/*
 * The app's start: the Android activity hosting the Flutter screens. When the engine is configured
 * it hands itself to LiveGmHelper, which opens the channel to Flutter, and registers the inbound
 * handler on that channel; it also starts the recognition service that the practice activities use.
 * Each inbound call is named after the Java method it reaches, takes its
 * arguments from the call's map and replies with that method's return value.
 */
package com.raldenex.peilian

import android.content.Context
import android.os.Bundle
import com.alibaba.fastjson.JSONObject
import com.common.constant.SlotConst
import com.common.entry.ServerPayInfo
import com.common.entry.ShareInfo
import com.common.face.ISlotCallback
import com.sellavex.share.wx.WeixinShareParam
import com.sellavex.share.wx.WeixinShareProxy
import com.sellavex.wx.WeixinParam
import com.sellavex.wx.WeixinProxy
import com.zenlevex.livegm.LiveGmHelper
import com.zennolia.realmusic.PracticeStarter
import com.zennolia.xsrmservice.XSRMService
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class MainActivity: FlutterActivity() {
    companion object {
        /**
         * Set only in configureFlutterEngine and never cleared, so getCtx returns null until an
         * engine has been configured and afterwards refers to the most recently configured
         * activity.
         */
        private var ctx: Context? = null
        /**
         * Kept in the companion so initOaidSdk runs at most once per process rather than once per
         * activity instance; it is set only after initOaidSdk returns, so a throw there leaves it
         * false and the next "getOaid" call tries again.
         */
        private var oaidStarted = false

        /**
         * JvmStatic lets Java code call MainActivity.getCtx() directly instead of going through
         * the Companion instance.
         */
        @JvmStatic
        fun getCtx(): Context? = ctx
    }

    /**
     * The !! throws a NullPointerException whenever no engine is attached to the activity.
     */
    fun getFlutterEngineDelegate(): BinaryMessenger = flutterEngine!!.dartExecutor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every activity creation, so a recreated activity calls create again.
        XSRMService.create(this)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Assigned before LiveGmHelper receives the activity, so anything reached from setActivity
        // can already read getCtx().
        ctx = this
        LiveGmHelper.share().setActivity(this)
        // The Dart side must use the same channel name. Handlers run on the platform thread, which
        // is why the upload callbacks post their replies back with runOnUiThread.
        MethodChannel(getFlutterEngineDelegate(), "toFlutterChannelName").setMethodCallHandler { call, result ->
            onFlutterCall(call, result)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Every permission result is forwarded, whatever its requestCode; this class does not
        // filter the codes itself.
        PermissionHelper.share().onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun onFlutterCall(call: MethodCall, result: MethodChannel.Result) {
        val live = LiveGmHelper.share()
        // Each branch replies once. Void actions reply null after their call returns, unknown
        // names get notImplemented, and "uploadFileToServer" replies later from its callback. A
        // missing required argument makes !! throw before any reply is sent.
        when (call.method) {
            "prepareLive" -> { JniHelper.prepareLive(); result.success(null) }
            "startLive" -> { JniHelper.startLive(); result.success(null) }
            "stopLive" -> { JniHelper.stopLive(); result.success(null) }
            "getVoiceFrequency" -> result.success(JniHelper.getVoiceFrequency())
            "requestPerms" -> result.success(JniHelper.requestPerms(call.argument<List<String>>("permissions")!!.toTypedArray()))
            "getPayOther" -> result.success(live.getPayOther(call.argument<Int>("type")!!))
            "getNotesListString" -> result.success(live.notesListString)
            "deletePcmFile" -> { live.deletePcmFile(); result.success(null) }
            "checkPermissionAndCopyModel" -> { live.checkPermissionAndCopyModel(); result.success(null) }
            "uploadFileToServer" -> LiveGmHelper.uploadFileToServer(call.argument("url"), call.argument("filePath"),
                call.argument("token"), call.argument("type"), object : Callback {
                    // Sends no reply at dispatch time; the Flutter future completes only when
                    // OkHttp invokes one of these two callbacks.
                    override fun onFailure(c: Call, e: IOException) {
                        runOnUiThread { result.error("upload", e.message, null) }
                    }

                    override fun onResponse(c: Call, response: Response) {
                        // The body is read on OkHttp's thread because string() blocks on IO. It is
                        // null when the response has no body, and non-2xx statuses still reach
                        // Flutter as a success carrying their body.
                        val body = response.body?.string()
                        runOnUiThread { result.success(body) }
                    }
                })
            "openWx" -> {
                // The app id is set on every call from the caller's "appId", so whichever value
                // was passed last is the one in effect.
                WeixinParam.setAppId(call.argument("appId"))
                result.success(WeixinParam.openWx())
            }
            "openMiniProgram" -> {
                WeixinParam.setAppId(call.argument("appId"))
                WeixinParam.openMiniProgram(call.argument<Int>("ciId")!!)
                result.success(null)
            }
            "pay" -> {
                WeixinParam.setAppId(call.argument("appId"))
                val proxy = WeixinProxy()
                proxy.initBase()
                // The payment outcome reaches Flutter separately through payRes: "true" only when
                // type equals PAY_SUC, otherwise "false". The channel reply below is sent at once,
                // without waiting for that outcome.
                proxy.pay(ServerPayInfo(call.argument("otherParam")), ISlotCallback { type, _, _ ->
                    live.payRes((type == SlotConst.PayRet.PAY_SUC).toString())
                })
                result.success(null)
            }
            "share" -> {
                WeixinShareParam.setAppId(call.argument("appId"))
                val proxy = WeixinShareProxy()
                proxy.initBase()
                // The whole argument map becomes the ShareInfo, and the callback's type is passed
                // to doShare as a string.
                proxy.share(ISlotCallback { type, _, _ -> live.doShare(type.toString()) },
                    ShareInfo(JSONObject(call.arguments<Map<String, Any>>())))
                result.success(null)
            }
            "getOaid" -> {
                if (!oaidStarted) {
                    OaidUtils.getInstance().initOaidSdk(this)
                    oaidStarted = true
                }
                result.success(OaidUtils.getInstance().oaid)
            }
            "startPractice" -> result.success(PracticeStarter.startPractice(this, call.argument("title"),
                call.argument<Int>("book_id")!!, call.argument<Int>("piece_id")!!, call.argument<Int>("count") ?: 1,
                call.argument<Int>("play_mode")!!, call.argument("result")))
            "getChannel" -> result.success(Version.getChannel())
            "getCode" -> result.success(Version.getCode())
            else -> result.notImplemented()
        }
    }
}
