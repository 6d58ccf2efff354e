// Replacement of the BaaS SDK, written for this app: a row of the user table.
package com.minapp.android.sdk.user;

import com.google.gson.JsonObject;
import com.minapp.android.sdk.Store;
import com.minapp.android.sdk.database.Record;

public class User extends Record {

    protected User(JsonObject json) {
        super(Store.USER_TABLE, json);
    }

    public String getId() {
        return getString("_id");
    }

    public String getNickname() {
        return getString("nickname");
    }

    public String getAvatar() {
        return getString("avatar");
    }

    public String getPhone() {
        return getString("phone");
    }

    public String getUsername() {
        return getString("username");
    }
}
