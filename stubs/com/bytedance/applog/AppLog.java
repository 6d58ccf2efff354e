// Plain stand-in written for this app (analytics are not sent anywhere): init does nothing and
// events are only written to logcat.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class AppLog {

    private static final String TAG = "AppLogStandIn";

    public static void init(Context context, InitConfig config) {
    }

    public static void onEventV3(String event, JSONObject params) {
        Log.d(TAG, event + (params == null ? "" : " " + params));
    }
}
