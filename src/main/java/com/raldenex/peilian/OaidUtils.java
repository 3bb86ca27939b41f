/*
 * Obtains the device OAID through the MdidSdkHelper SDK and caches it in a single eagerly created
 * instance. initOaidSdk loads the native library, initializes the certificate read from an asset
 * once, sets the SDK's global timeout, and starts the SDK with a listener. The identifier arrives
 * through that listener, so getOaid returns null until the callback has stored a value.
 */
package com.raldenex.peilian;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OaidUtils {
    private static final String TAG = "OaidUtils";
    private static final OaidUtils instance = new OaidUtils();
    /**
     * Stays false after a failed certificate init, so the next initOaidSdk call tries again.
     */
    private boolean isCertInit = false;
    private String oaid = null;

    private OaidUtils() {
    }

    private void setOaid(String oaid) {
        this.oaid = oaid;
    }

    public String getOaid() {
        return oaid;
    }

    public static OaidUtils getInstance() {
        return instance;
    }

    public void initOaidSdk(Context context) {
        System.loadLibrary("msaoaidsec");
        if(!isCertInit)
        {
            // Errors thrown by InitCert are caught and logged so the timeout and SDK start still
            // run.
            try {
                isCertInit = MdidSdkHelper.InitCert(context, loadPemFromAssetFile(context, "com.raldenex.peilian.cert.pem"));
            }catch(Error e)
            {
                e.printStackTrace();
            }
            if(!isCertInit)
            {
                Log.w(TAG, "getDeviceIds: cert init failed");
            }
        }
        try
        {
            MdidSdkHelper.setGlobalTimeout(5000);
        }catch (Error e)
        {
            e.printStackTrace();
        }
        // The returned code is only logged; a null supplier leaves any earlier oaid in place.
        int code = MdidSdkHelper.InitSdk(context, false, new IIdentifierListener(){
            @Override
            public void onSupport(IdSupplier supplier) {
                if(supplier == null)
                {
                    Log.e(TAG,"OAIDManager: supplier == null");
                }else
                {
                    Log.d(TAG,"supplier.oaid:"+supplier.getOAID());
                    setOaid(supplier.getOAID());
                }
            }
        });
        Log.d(TAG, "InitOaidSdk_code:" + code);

    }

    private static String loadPemFromAssetFile(Context ctx, String assetName) {
        try (InputStream is = ctx.getAssets().open(assetName);
             BufferedReader bf = new BufferedReader(new InputStreamReader(is))) {
            StringBuilder sb = new StringBuilder();
            // readLine strips line endings, so each line gets '\n' back to keep the PEM layout.
            for(String line=bf.readLine(); line!=null; line=bf.readLine()) {
                sb.append(line);
                sb.append('\n');
            }
            return sb.toString();
        } catch (IOException e) {
            Log.e(TAG,"loadPemFromAssetFile failed");
            return "";
        }
    }

}
