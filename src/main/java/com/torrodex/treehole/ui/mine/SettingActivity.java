/*
 * Settings screen that links to the user agreement, privacy policy and about pages, shows the app
 * version and logs the user out. Logging out clears the SDK session and the push registration
 * flags, then restarts the main screen in a fresh task.
 */
package com.torrodex.treehole.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.ui.MainActivity;
import com.torrodex.treehole.utils.AppSettings;
import com.minapp.android.sdk.auth.Auth;

public class SettingActivity extends AppCompatActivity {

    public static void startSetting(Context context) {
        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener((v) -> {
            Tracker.onClick(v);
            this.onBackPressed();
        });

        findViewById(R.id.setting_user_agreement).setOnClickListener((v) -> {
            Tracker.onClick(v);
            PrivacyPolicyActivity.startPrivacyPolicy(SettingActivity.this, true);
        });

        findViewById(R.id.setting_privacy_policy).setOnClickListener((v) -> {
            Tracker.onClick(v);
            PrivacyPolicyActivity.startPrivacyPolicy(SettingActivity.this, false);
        });

        findViewById(R.id.setting_about_us).setOnClickListener((v) -> {
            Tracker.onClick(v);
            AboutUsActivity.startAboutUs(SettingActivity.this);
        });

        TextView version = findViewById(R.id.setting_version);
        // The version text is fixed here and inserted into the formatted string resource.
        version.setText(
                getString(R.string.setting_version, "0.0.32"));

        // Both push flags are reset so the next sign-in registers and binds the push token again.
        // NEW_TASK with CLEAR_TASK removes every activity in the current task, so back cannot
        // return to signed-in screens.
        findViewById(R.id.setting_logout_btn).setOnClickListener((v) -> {
            Tracker.onClick(v);
            Auth.logout();
            AppSettings.setIsRegisteredPush(SettingActivity.this, false);
            AppSettings.setIsBindPushToken(SettingActivity.this, false);
            Intent intent = new Intent(SettingActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        });
    }
}
