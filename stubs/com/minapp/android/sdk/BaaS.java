// Replacement of the BaaS SDK, written for this app: its entry points. init opens the in-process
// server on the app's files dir; sendSmsCode checks the phone and sends nothing; cloud functions
// run in process (CloudFunctions). Every callback arrives on the main thread.
package com.minapp.android.sdk;

import android.content.Context;

import com.minapp.android.sdk.model.CloudFuncResp;
import com.minapp.android.sdk.model.StatusResp;
import com.minapp.android.sdk.util.BaseCallback;

public class BaaS {

    public static void init(String clientId, Context context) {
        Store.init(context);
    }

    /** Enables the WeChat pay stand-in. */
    public static void initWechatComponent(String appId, Context context) {
        Store.setWechatAppId(appId);
    }

    /** Answers ok for an 11-digit phone number, not ok otherwise. */
    public static void sendSmsCode(String phone, BaseCallback<StatusResp> callback) {
        Store.succeed(callback, new StatusResp(phone != null && phone.matches("\\d{11}")));
    }

    public static void invokeCloudFunc(String name, String data, Boolean sync,
                                       BaseCallback<CloudFuncResp> callback) {
        CloudFuncResp resp;
        try {
            resp = CloudFunctions.invoke(name, data);
        } catch (RuntimeException e) {
            Store.fail(callback, e);
            return;
        }
        Store.succeed(callback, resp);
    }
}
