/*
 * Shows the signed-in user's main screen. If no session exists, it starts the splash screen for a
 * result and waits. An OK result fetches the current user, and any other result closes the
 * activity. A successful fetch stores the user on THApplication, picks a layout by user type and
 * links its bottom navigation to its navigation host. It then binds the push token once.
 */
package com.torrodex.treehole.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;

import com.torrodex.treehole.R;
import com.torrodex.treehole.THApplication;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.utils.AppSettings;
import com.torrodex.treehole.utils.GlobalParams;
import com.torrodex.treehole.utils.ToastUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.minapp.android.sdk.auth.Auth;
import com.minapp.android.sdk.auth.CurrentUser;
import com.minapp.android.sdk.database.Record;
import com.minapp.android.sdk.util.BaseCallback;
import com.tencent.android.tpush.XGPushConfig;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (checkLogin()) {
            requestCurrentUser();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101: result of the splash/login screen
        if (requestCode == GlobalParams.REQUEST_LOGIN) {
            if (resultCode == RESULT_OK) {
                requestCurrentUser();
            } else {
                // Login was cancelled or failed, and this activity has nothing to show without a
                // user.
                finish();
            }
        }
    }

    /**
     * Returns true when a session already exists. Otherwise it launches the splash screen, and the
     * answer arrives later in onActivityResult.
     */
    private boolean checkLogin() {
        if (Auth.signedIn()) {
            return true;
        }
        SplashActivity.startSplashForResult(this);
        return false;
    }

    private void requestCurrentUser(){
        Auth.currentUserInBackground(new BaseCallback<CurrentUser>() {
            @Override
            public void onSuccess(CurrentUser me) {
                // The user must be stored first, because getUserType reads the type from
                // THApplication.
                THApplication.updateUser(me);
                switch (THApplication.getUserType()){
                    case GlobalParams.USER_TYPE_DEV:
                        updateMainUI();
                        break;
                    case GlobalParams.USER_TYPE_TEACHER:
                        updateTeacherUI();
                        break;
                    case GlobalParams.USER_TYPE_NORMAL:
                        updateMainUI();
                }
                // Runs for every user type, including types that matched no case and so set no
                // layout.
                registerPushAccount(me);
            }

            @Override
            public void onFailure(Throwable throwable) {
                // Only a toast is shown: no layout is set and the request is not retried.
                ToastUtils.RequestMinApiError(MainActivity.this, throwable);
            }
        });
    }

    /**
     * Each layout pairs its own bottom navigation view with its own navigation host id; the
     * teacher layout uses a different pair.
     */
    private void updateMainUI(){
        setContentView(R.layout.activity_main);
        BottomNavigationView navView = findViewById(R.id.nav_view);
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupWithNavController(navView, navController);
    }

    private void updateTeacherUI(){
        setContentView(R.layout.activity_main_teacher);
        BottomNavigationView navView = findViewById(R.id.teacher_btm_nav);
        NavController navController = Navigation.findNavController(this, R.id.nav_teacher_fragment);
        NavigationUI.setupWithNavController(navView, navController);
    }

    private void registerPushAccount(CurrentUser me) {
        // Binds only when push registration is recorded and no token is bound yet. Success sets
        // the flag so later launches skip this; an error leaves it unset, so the next launch tries
        // again.
        if (AppSettings.isRegisteredPush(this) && !AppSettings.isBindPushToken(this)) {
            MinappApiRequest.updateUserPushToken(me, XGPushConfig.getToken(this), new MinappApiRequest.LoadCallback<Record>() {
                @Override
                public void onResponse(Record data) {
                    AppSettings.setIsBindPushToken(MainActivity.this, true);
                }

                @Override
                public void onError(Throwable ex) {
                }
            });
        }
    }
}
