// Replacement of the BaaS SDK, written for this app: the signed-in user's row.
package com.minapp.android.sdk.auth;

import com.google.gson.JsonObject;
import com.minapp.android.sdk.user.User;

public class CurrentUser extends User {

    CurrentUser(JsonObject json) {
        super(json);
    }

    public void setNickname(String nickname) {
        put("nickname", nickname);
    }
}
