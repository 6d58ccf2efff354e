// Replacement of the BaaS SDK, written for this app: an order for the Alipay billing stand-in.
package com.minapp.android.sdk.alipay;

public class AlipayOrder {

    final float price;
    final String subject;

    public AlipayOrder(float price, String subject) {
        this.price = price;
        this.subject = subject;
    }
}
