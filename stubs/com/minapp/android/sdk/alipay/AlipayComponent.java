// Replacement of the BaaS SDK, written for this app: Alipay billing stand-in. pay takes no money
// and hands the activity's onActivityResult(requestCode, RESULT_OK, data) an unpaid result (on
// the main thread). getOrderResultFromData reads the result from that intent; tests hand in a
// paid one as an intent with EXTRA_PAID true.
package com.minapp.android.sdk.alipay;

import android.app.Activity;
import android.content.Intent;

import com.minapp.android.sdk.Store;

public class AlipayComponent {

    /** Boolean extra of a result intent: whether the order was paid. */
    public static final String EXTRA_PAID = "com.minapp.android.sdk.alipay.PAID";

    public static void pay(AlipayOrder order, int requestCode, Activity activity) {
        Store.deliverActivityResult(activity, requestCode, new Intent().putExtra(EXTRA_PAID, false));
    }

    /** Null when the intent holds no result. */
    public static AlipayOrderResult getOrderResultFromData(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_PAID)) return null;
        return new AlipayOrderResult(data.getBooleanExtra(EXTRA_PAID, false));
    }
}
