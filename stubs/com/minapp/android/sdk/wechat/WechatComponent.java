// Replacement of the BaaS SDK, written for this app: WeChat Pay billing stand-in. pay takes no
// money and hands the activity's onActivityResult(requestCode, RESULT_OK, data) an unpaid result
// (on the main thread). getOrderResultFromData reads the result from that intent; tests hand in
// a paid one as an intent with EXTRA_PAID true.
package com.minapp.android.sdk.wechat;

import android.app.Activity;
import android.content.Intent;

import com.minapp.android.sdk.Store;

public class WechatComponent {

    /** Boolean extra of a result intent: whether the order was paid. */
    public static final String EXTRA_PAID = "com.minapp.android.sdk.wechat.PAID";

    public static void pay(WechatOrder order, int requestCode, Activity activity) throws WechatNotInitException {
        if (Store.wechatAppId() == null) throw new WechatNotInitException();
        Store.deliverActivityResult(activity, requestCode, new Intent().putExtra(EXTRA_PAID, false));
    }

    /** Null when the intent holds no result. */
    public static WechatOrderResult getOrderResultFromData(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_PAID)) return null;
        return new WechatOrderResult(data.getBooleanExtra(EXTRA_PAID, false));
    }
}
