// Replacement of the BaaS SDK, written for this app: the result the WeChat Pay billing stand-in
// hands back: not paid carries an exception.
package com.minapp.android.sdk.wechat;

public class WechatOrderResult {

    private final boolean paid;

    WechatOrderResult(boolean paid) {
        this.paid = paid;
    }

    public Exception getException() {
        return paid ? null : new Exception("unpaid");
    }
}
