// Stand-in for the Tencent push SDK's registration (not served from a registry): the device token is
// made once per install and kept, so registering again answers with the same token.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class XGPushManager {
    public static void registerPush(Context context, XGIOperateCallback callback) {
        SharedPreferences preferences = context.getSharedPreferences("XGPush", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).apply();
        }
        callback.onSuccess(token, 0);
    }
}
