// Replacement of the BaaS SDK, written for this app: an order for the WeChat Pay billing
// stand-in (nothing is charged, so its price and subject are not kept).
package com.minapp.android.sdk.wechat;

public class WechatOrder {

    public WechatOrder(float price, String subject) {
    }
}
