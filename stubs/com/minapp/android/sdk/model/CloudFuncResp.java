// Replacement of the BaaS SDK, written for this app: a cloud function's answer, code 0 with its
// data on success, another code (and JSON null data) otherwise.
package com.minapp.android.sdk.model;

import com.google.gson.JsonElement;

public class CloudFuncResp {

    private final int code;
    private final JsonElement data;

    public CloudFuncResp(int code, JsonElement data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public JsonElement getData() {
        return data;
    }
}
