// Replacement of the BaaS SDK, written for this app: thrown by WechatComponent.pay before
// BaaS.initWechatComponent.
package com.minapp.android.sdk.wechat;

public class WechatNotInitException extends Exception {

    public WechatNotInitException() {
        super("BaaS.initWechatComponent has not been called");
    }
}
