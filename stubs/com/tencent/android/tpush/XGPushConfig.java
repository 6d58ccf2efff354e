// Plain stand-in written for this app (no push server): reads the token that
// XGPushManager.registerPush stored in this stand-in's SharedPreferences file.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

public class XGPushConfig {

    private static final String PREFS = "xg_push_standin";
    static final String KEY_TOKEN = "token";

    /** The token of a successful registration, or null before one. */
    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
