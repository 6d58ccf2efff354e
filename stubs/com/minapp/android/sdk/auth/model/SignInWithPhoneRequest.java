// Replacement of the BaaS SDK, written for this app: a phone number and the SMS code typed.
package com.minapp.android.sdk.auth.model;

public class SignInWithPhoneRequest {

    private final String phone;
    private final String code;

    public SignInWithPhoneRequest(String phone, String code) {
        this.phone = phone;
        this.code = code;
    }

    public String getPhone() {
        return phone;
    }

    public String getCode() {
        return code;
    }
}
