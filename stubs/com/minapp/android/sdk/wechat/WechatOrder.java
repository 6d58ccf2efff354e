// Replacement of the BaaS SDK, written for this app: an order for the WeChat Pay billing stand-in.
package com.minapp.android.sdk.wechat;

public class WechatOrder {

    final float price;
    final String subject;

    public WechatOrder(float price, String subject) {
        this.price = price;
        this.subject = subject;
    }
}
