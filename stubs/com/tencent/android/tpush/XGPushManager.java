// Plain stand-in written for this app (no push server): registration makes a token (kept
// across launches in SharedPreferences, read back by XGPushConfig.getToken) and answers
// success on the main looper. Messages reach the app as broadcasts handled by a subclass of
// XGPushBaseReceiver.
package com.tencent.android.tpush;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class XGPushManager {

    public static void registerPush(Context context, XGIOperateCallback callback) {
        Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            String token = XGPushConfig.getToken(app);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "");
                XGPushConfig.prefs(app).edit().putString(XGPushConfig.KEY_TOKEN, token).apply();
            }
            if (callback != null) {
                callback.onSuccess(token, 0);
            }
        });
    }
}
