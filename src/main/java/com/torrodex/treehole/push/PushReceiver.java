package com.torrodex.treehole.push;

import android.content.Context;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushTextMessage;
import com.torrodex.treehole.utils.GlobalParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives push messages. The custom content carries the message type; an order renewal
 * (type 225) is handed to MessageHandler so an open chat re-reads its order.
 */
public class PushReceiver extends XGPushBaseReceiver {

    @Override
    public void onTextMessage(Context context, XGPushTextMessage message) {
        if (message.getCustomContent() == null) {
            return;
        }
        try {
            JSONObject content = new JSONObject(message.getCustomContent());
            if (content.optInt("type") == GlobalParams.MSG_TYPE_CHAT_ORDER_RENEW) {
                MessageHandler.getInstance().handleOrderRenew();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
