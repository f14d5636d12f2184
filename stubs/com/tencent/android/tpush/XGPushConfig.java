// Stand-in for the Tencent push SDK's settings (not served from a registry): there is no push
// server or vendor channel here, so the settings only log.
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

public final class XGPushConfig {
    private static final String TAG = "XGPushConfig";

    public static void enableDebug(Context context, boolean debug) {
        Log.d(TAG, "enableDebug " + debug);
    }

    public static void setHuaweiDebug(boolean debug) {
        Log.d(TAG, "setHuaweiDebug " + debug);
    }

    public static void setMiPushAppId(Context context, String appId) {
        Log.d(TAG, "setMiPushAppId " + appId);
    }

    public static void setMiPushAppKey(Context context, String appKey) {
        Log.d(TAG, "setMiPushAppKey " + appKey);
    }

    public static void enableOtherPush(Context context, boolean enable) {
        Log.d(TAG, "enableOtherPush " + enable);
    }
}
