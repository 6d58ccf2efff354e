// Replacement of the BaaS SDK, written for this app: an order for the Alipay billing stand-in
// (nothing is charged, so its price and subject are not kept).
package com.minapp.android.sdk.alipay;

public class AlipayOrder {

    public AlipayOrder(float price, String subject) {
    }
}
