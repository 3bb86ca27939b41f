/*
 * The app shell's jobs, each through MainActivity's inbound channel as Flutter calls it.
 */
package com.raldenex.peilian;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.raldenex.peilian.wxapi.WXEntryActivity;
import com.raldenex.peilian.wxapi.WXPayEntryActivity;
import com.sellavex.wx.WeixinProxy;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private FlutterSide flutter;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        flutter = new FlutterSide(activity);
    }

    /**
     * Alternating key/value arguments: an odd count throws on pairs[i + 1], and a non-String key
     * throws on the cast.
     */
    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Registers the package com.tencent.mm with Robolectric's package manager, so the app sees
     * WeChat as installed.
     */
    private void installWeChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * Pops started activities in the order they were started; null when none is left.
     */
    private Intent nextSent() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /**
     * The type is fixed by the override: 5 in the pay tests, 2 in the share answer.
     */
    private static BaseResp answer(int type, int errCode) {
        BaseResp resp = new BaseResp() {
            @Override
            public int getType() {
                return type;
            }
        };
        resp.errCode = errCode;
        return resp;
    }

    @Test
    public void payWithoutWeChatFailsAndWeChatAnswersAreMapped() {
        // With no WeChat installed, pay reports "false" through payRes and starts nothing.
        flutter.call("pay", args("appId", "wx1", "otherParam", "{\"prepayid\":\"p1\"}"));
        assertEquals("false", flutter.last("payRes").arguments);
        assertNull(nextSent());

        // payRes maps ERR_OK to "true" and a user cancel to "false".
        WeixinProxy.payRes(answer(5, BaseResp.ErrCode.ERR_OK));
        assertEquals("true", flutter.last("payRes").arguments);
        WeixinProxy.payRes(answer(5, BaseResp.ErrCode.ERR_USER_CANCEL));
        assertEquals("false", flutter.last("payRes").arguments);
    }

    @Test
    public void payWithWeChatSendsTheServersOrderAndWeChatAnswersUnpaid() {
        installWeChat();
        flutter.call("pay", args("appId", "wx1", "otherParam", "{\"prepayid\":\"p1\",\"sign\":\"s\"}"));
        // Order matters: the first started intent is WeChat's answer and the second carries the
        // order.
        Intent answer = nextSent();
        Intent sent = nextSent();
        assertEquals("p1", sent.getStringExtra("prepayId"));
        assertEquals("wx1", sent.getStringExtra("appId"));
        // No result reaches Flutter until WeChat's answer is handled.
        assertNull(flutter.last("payRes"));

        // Delivering that answer to WXPayEntryActivity reports the order as not paid ("false").
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false", flutter.last("payRes").arguments);
    }

    @Test
    public void shareSendsImageAndLinkOnlyWithWeChat() throws Exception {
        // A 200×200 PNG serves as the shared image and as the link's icon.
        File png = new File(activity.getFilesDir(), "share.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // shareScene 1 becomes intent scene 1, and shareObjId 7 becomes the transaction "7".
        Map<String, Object> image = args("appId", "wx1", "shareType", 1, "shareScene", 1, "shareObjId", 7, "imgPath", png.getPath());
        flutter.call("share", image);
        assertNull(nextSent());

        installWeChat();
        flutter.call("share", image);
        nextSent(); // WeChat's own answer (cancelled); below it answers OK, as WeChat would
        Intent sent = nextSent();
        assertEquals(1, sent.getIntExtra("scene", -1));
        assertEquals("7", sent.getStringExtra("transaction"));
        assertNotNull(sent.getByteArrayExtra("imageData"));
        BaseResp ok = answer(2, BaseResp.ErrCode.ERR_OK);
        Bundle extras = new Bundle();
        // Serialised into a bundle as WeChat sends it, so WXEntryActivity parses it like a real
        // answer.
        ok.toBundle(extras);
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtras(extras)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The answer's errCode reaches Flutter as a string.
        assertEquals("0", flutter.last("doShare").arguments);

        // shareScene 2 maps to scene 0 here, and the icon file becomes the link's thumbnail.
        flutter.call("share", args("appId", "wx1", "shareType", 2, "shareScene", 2, "shareObjId", 8,
                "title", "t", "linkUrl", "http://localhost/x", "iconPath", png.getPath()));
        nextSent();
        sent = nextSent();
        assertEquals(0, sent.getIntExtra("scene", -1));
        assertEquals("8", sent.getStringExtra("transaction"));
        assertEquals("http://localhost/x", sent.getStringExtra("webpageUrl"));
        assertNotNull(sent.getByteArrayExtra("thumbData"));
    }

    @Test
    public void openWeChatAndMiniProgram() {
        // openWx replies "true" only with WeChat installed, and then starts an activity in
        // WeChat's package.
        assertEquals("false", flutter.call("openWx", args("appId", "wx1")));
        installWeChat();
        assertEquals("true", flutter.call("openWx", args("appId", "wx1")));
        assertEquals("com.tencent.mm", nextSent().getComponent().getPackageName());

        flutter.call("openMiniProgram", args("appId", "wx1", "ciId", 42));
        // The mini-program path is built from ciId.
        assertEquals("pages/kefu/index?ciId=42", nextSent().getStringExtra("path"));
    }

    @Test
    public void oaidIsRefusedWithoutCertificate() {
        assertNull(flutter.call("getOaid", null));
    }

    @Test
    public void requestPermsAsksAndForwardsTheAnswer() {
        String[] perms = {Manifest.permission.RECORD_AUDIO};
        // Not yet granted: replies false and asks for exactly the listed permissions; once
        // granted, the same call replies true.
        assertEquals(false, flutter.call("requestPerms", args("permissions", Arrays.asList(perms))));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(perms, asked.requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(perms);
        assertEquals(true, flutter.call("requestPerms", args("permissions", Arrays.asList(perms))));
    }

    @Test
    public void copyModelAfterGrantThenDeletePcm() throws Exception {
        // Copying waits for two permissions; until both are granted, no model appears.
        flutter.call("checkPermissionAndCopyModel", null);
        File dir = new File(activity.getExternalFilesDir(null), "zenlevex");
        File model = new File(dir, "piano-model.tflite");
        assertFalse(model.exists());

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // reading granted, writing denied: declined, and nothing is copied
        int[] partly = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // One denial of the two is enough to decline.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, partly);
        assertFalse(model.exists());

        flutter.call("checkPermissionAndCopyModel", null);
        asked = shadowOf(activity).getLastRequestedPermission();
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        assertTrue(Files.readString(model.toPath()).startsWith("Placeholder"));

        // deletePcmFile removes the recording in the same folder the model is copied to.
        File pcm = new File(dir, "record_paino.pcm");
        assertTrue(pcm.createNewFile());
        flutter.call("deletePcmFile", null);
        assertFalse(pcm.exists());
    }

    @Test
    public void uploadPostsTheFileAndTheReplyReachesFlutter() throws Exception {
        File file = new File(activity.getFilesDir(), "up.jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"ok\":1}"));
            server.start();
            // The upload is asynchronous: call returns null, and the server's body arrives later
            // as replies[0].
            Object reply = flutter.call("uploadFileToServer", args("url", server.url("/upload").toString(),
                    "filePath", file.getPath(), "token", "tk", "type", "3"));
            RecordedRequest request = server.takeRequest();
            String body = request.getBody().readUtf8();
            // Sent as multipart: the file keeps its name and the token goes as a form field.
            assertTrue(body.contains("filename=\"up.jpg\""));
            assertTrue(body.contains("name=\"token\"") && body.contains("tk"));
            // Polls up to 100 × 20 ms for the reply while idling the main looper.
            for (int i = 0; i < 100 && flutter.replies.isEmpty(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNull(reply);
            assertEquals("{\"ok\":1}", flutter.replies.get(0));
        }
    }

    @Test
    public void payParametersVersionAndChannel() {
        flutter.call("openWx", args("appId", "wx9"));
        // Type 1 returns the appId given to openWx as JSON; type 2 returns an empty string.
        assertEquals("{\"appId\":\"wx9\"}", flutter.call("getPayOther", args("type", 1)));
        assertEquals("", flutter.call("getPayOther", args("type", 2)));
        assertEquals("yyb", flutter.call("getChannel", null));
        // An unknown method answers notImplemented.
        assertEquals("notImplemented", flutter.call("noSuchCall", null));
    }

    @Test
    public void callWithMissingArgumentGetsAnErrorReply() {
        // Without ciId the call fails with code "error" and a null message, formatted by
        // FlutterSide.error.
        assertEquals("error error: null", flutter.call("openMiniProgram", args("appId", "wx1")));
    }
}
