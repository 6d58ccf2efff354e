package com.torrodex.treehole.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.torrodex.treehole.ui.login.LoginActivity;
import com.torrodex.treehole.utils.GlobalParams;

/**
 * Opened by MainActivity when nobody is signed in: shows the login screen and hands its result
 * back. Only RESULT_OK counts as a login; anything else cancels.
 */
public class SplashActivity extends AppCompatActivity {

    public static void startSplashForResult(Activity activity) {
        // 101: the request code MainActivity reads in onActivityResult
        activity.startActivityForResult(new Intent(activity, SplashActivity.class), 101);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            LoginActivity.startLogin(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GlobalParams.REQUEST_LOGIN) {
            setResult(resultCode == RESULT_OK ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }
}
