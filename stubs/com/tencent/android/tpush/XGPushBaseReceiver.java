// Plain stand-in written for this app (no push server): base class of the app's push receiver.
// A broadcast with action ACTION_PUSH_MESSAGE and the string extra EXTRA_CUSTOM_CONTENT (JSON
// text) becomes onTextMessage. The receiver is declared in the manifest with an intent filter
// for that action; newMessageIntent builds such a broadcast.
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.xg.vip.action.PUSH_MESSAGE";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

    /** Called for each push message broadcast, on the main thread. */
    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
            return;
        }
        onTextMessage(context, new XGPushTextMessage(intent.getStringExtra(EXTRA_CUSTOM_CONTENT)));
    }

    /**
     * A push message broadcast for this app (explicit to its package), as the push service
     * would send it: context.sendBroadcast(newMessageIntent(...)). Title and content are not
     * carried: the app reads only the custom content.
     */
    public static Intent newMessageIntent(Context context, String title, String content,
                                          String customContent) {
        Intent intent = new Intent(ACTION_PUSH_MESSAGE);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_CUSTOM_CONTENT, customContent);
        return intent;
    }
}
