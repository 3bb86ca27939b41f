/*
 * Stand-in for the WeChat OpenSDK's WXMediaMessage: a shared message with its media object, texts
 * and thumbnail.
 */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

/**
 * Writes the texts and thumbnail into the Bundle, then lets the media object add its own fields
 * there.
 */
public class WXMediaMessage {
    public IMediaObject mediaObject;
    public String title;
    public String description;
    public String messageExt;
    public byte[] thumbData;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    void toBundle(Bundle bundle) {
        bundle.putString("title", title);
        bundle.putString("description", description);
        bundle.putString("messageExt", messageExt);
        bundle.putByteArray("thumbData", thumbData);
        if (mediaObject != null) {
            mediaObject.toBundle(bundle);
        }
    }

    public interface IMediaObject {
        void toBundle(Bundle bundle);
    }
}
