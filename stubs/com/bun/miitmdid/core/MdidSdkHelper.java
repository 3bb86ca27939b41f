/*
 * Stand-in for the MSA OAID SDK's MdidSdkHelper. The SDK only works with a certificate issued to
 * the app, which is a licence: none is shipped or made, and this stand-in verifies none, so
 * InitCert always refuses and InitSdk answers with an error code and delivers no identifier.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {
    /** InitSdk's answer while no certificate was accepted. */
    public static final int INIT_ERROR_CERT = -1;

    private static long globalTimeout;

    public static boolean InitCert(Context context, String pem) {
        return false;
    }

    public static void setGlobalTimeout(long timeoutMillis) {
        globalTimeout = timeoutMillis;
    }

    public static int InitSdk(Context context, boolean logEnabled, IIdentifierListener listener) {
        return INIT_ERROR_CERT;
    }
}
