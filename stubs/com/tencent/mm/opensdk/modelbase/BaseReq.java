/*
 * Stand-in for the WeChat OpenSDK's BaseReq: a request's transaction id; toBundle writes the
 * request's fields into the Intent that the stand-in api hands to WeChat.
 */
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public String transaction;

    public void toBundle(Bundle bundle) {
        bundle.putString("transaction", transaction);
    }
}
