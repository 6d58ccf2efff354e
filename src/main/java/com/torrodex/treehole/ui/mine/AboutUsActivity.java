/*
 * Shows a fixed about screen whose back button goes through the normal back handling and whose
 * version label fills a format string with a version text held in the code.
 */
package com.torrodex.treehole.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;

public class AboutUsActivity extends AppCompatActivity {

    public static void startAboutUs(Context context) {
        context.startActivity(new Intent(context, AboutUsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        // 初始化控件
        TextView backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            onBackPressed();
        });

        // 显示版本号
        TextView version = findViewById(R.id.about_us_version);
        // The version is a literal here, not read from the installed package, so it changes only
        // when this text is edited.
        version.setText(getString(R.string.setting_version, "0.0.32"));
    }
}
