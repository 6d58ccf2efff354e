// Replacement of the BaaS SDK, written for this app: sign-in stand-in that keeps real accounts
// (username + password, or a phone number) and one session, saved with the server's data so it
// survives a restart. No SMS is sent: any code of 4 to 6 digits is accepted for an 11-digit phone.
package com.minapp.android.sdk.auth;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.minapp.android.sdk.Store;
import com.minapp.android.sdk.auth.model.SignInWithPhoneRequest;
import com.minapp.android.sdk.user.User;
import com.minapp.android.sdk.util.BaseCallback;

public class Auth {

    public static boolean signedIn() {
        return Store.get().sessionUserId() != null;
    }

    public static void currentUserInBackground(BaseCallback<CurrentUser> callback) {
        JsonObject user = Store.get().currentUser();
        if (user == null) {
            Store.fail(callback, new Exception("not signed in"));
        } else {
            Store.succeed(callback, new CurrentUser(Store.get().view(user)));
        }
    }

    public static void logout() {
        Store.get().setSession(null);
    }

    /** Signs in the user of that phone, creating it on its first sign-in. */
    public static void signInWithPhoneInBackground(SignInWithPhoneRequest request, BaseCallback<User> callback) {
        String phone = request.getPhone(), code = request.getCode();
        if (phone == null || !phone.matches("\\d{11}")) {
            Store.fail(callback, new Exception("invalid phone number"));
            return;
        }
        if (code == null || code.isEmpty()) {
            Store.fail(callback, new Exception("sms code is empty"));
            return;
        }
        if (!code.matches("\\d{4,6}")) {
            Store.fail(callback, new Exception("wrong sms code"));
            return;
        }
        Store store = Store.get();
        JsonObject user = null;
        for (JsonObject row : store.rows(Store.USER_TABLE)) {
            if (new JsonPrimitive(phone).equals(row.get("phone"))) user = row;
        }
        if (user == null) {
            JsonObject fields = new JsonObject();
            fields.addProperty("phone", phone);
            user = store.insert(Store.USER_TABLE, fields);
        }
        signIn(user, callback);
    }

    public static void signInWithUsernameInBackground(String username, String password, BaseCallback<User> callback) {
        String userId = username == null ? null : Store.get().checkPassword(username, password);
        JsonObject user = userId == null ? null : Store.get().row(Store.USER_TABLE, userId);
        if (user == null) {
            Store.fail(callback, new Exception("wrong username or password"));
        } else {
            signIn(user, callback);
        }
    }

    /** A new username account starts with its username as nickname. */
    public static void signUpWithUsernameInBackground(String username, String password, BaseCallback<User> callback) {
        if (username == null || username.trim().isEmpty() || password == null || password.isEmpty()) {
            Store.fail(callback, new Exception("username and password are required"));
            return;
        }
        JsonObject fields = new JsonObject();
        fields.addProperty("username", username);
        fields.addProperty("nickname", username);
        JsonObject user = Store.get().signUp(username, password, fields);
        if (user == null) {
            Store.fail(callback, new Exception("username already taken"));
        } else {
            signIn(user, callback);
        }
    }

    private static void signIn(JsonObject user, BaseCallback<User> callback) {
        Store store = Store.get();
        store.setSession(user.get("_id").getAsString());
        Store.succeed(callback, new CurrentUser(store.view(user)));
    }
}
