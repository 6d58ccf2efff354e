/*
 * Signs a user in or up with a username and password through the SDK's Auth calls, which run in
 * the background and report to a callback. Both buttons read the two fields when tapped. On
 * success a toast names the user, RESULT_OK is set and the screen closes, and LoginActivity
 * receives this under request code 333 and passes it on. A failure only shows a toast with the
 * error and leaves the form open for another try.
 */
package com.torrodex.treehole.ui.login;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.utils.ToastUtils;
import com.minapp.android.sdk.auth.Auth;
import com.minapp.android.sdk.user.User;
import com.minapp.android.sdk.util.BaseCallback;

public class FakeLoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake_login);

        EditText userNameEt = findViewById(R.id.fake_user_name_tv);
        EditText passwordEt = findViewById(R.id.fake_password_tv);

        Button loginBtn = findViewById(R.id.fake_login_btn);
        loginBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            // Fields are sent as typed, with no local check for empty input; the server's answer
            // decides the outcome.
            Auth.signInWithUsernameInBackground(userNameEt.getText().toString(), passwordEt.getText().toString(), new BaseCallback<User>() {
                @Override
                public void onSuccess(User user) {
                    ToastUtils.LoginToast(FakeLoginActivity.this, "登入成功:" + user.getUsername());
                    setResult(Activity.RESULT_OK);
                    finish();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    ToastUtils.LoginToast(FakeLoginActivity.this, "登入失败:" + throwable.getLocalizedMessage());
                }
            });
        });

        Button registerBtn = findViewById(R.id.fake_register_btn);
        registerBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            // A successful sign-up ends like a login, with RESULT_OK and the screen closed, so the
            // caller treats the new user as logged in.
            Auth.signUpWithUsernameInBackground(userNameEt.getText().toString(), passwordEt.getText().toString(), new BaseCallback<User>() {
                @Override
                public void onSuccess(User user) {
                    ToastUtils.LoginToast(FakeLoginActivity.this, "注册成功:" + user.getUsername());
                    setResult(Activity.RESULT_OK);
                    finish();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    ToastUtils.LoginToast(FakeLoginActivity.this, "注册失败:" + throwable.getLocalizedMessage());
                }
            });
        });
    }

}
