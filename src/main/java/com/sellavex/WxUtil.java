/*
 * Bitmap helper for WeChat messages: bmpToByteArrayOld turns a thumbnail into the PNG bytes of
 * WXMediaMessage.thumbData, recycling the bitmap afterwards when asked to.
 */
package com.sellavex;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WxUtil {
    public static byte[] bmpToByteArrayOld(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            bmp.recycle();
        }
        return out.toByteArray();
    }
}
