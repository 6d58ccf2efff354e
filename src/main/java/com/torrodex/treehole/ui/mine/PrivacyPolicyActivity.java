/*
 * Shows either the user agreement or the privacy policy from pages bundled in the app's assets,
 * chosen by a boolean extra passed through startPrivacyPolicy. The same flag picks the screen
 * title and which local page the web view loads.
 */
package com.torrodex.treehole.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;

public class PrivacyPolicyActivity extends AppCompatActivity {
    private static final String IS_UA = "is_ua";
    private boolean mIsUA = false;

    public static void startPrivacyPolicy(Context context, boolean isUA) {
        Intent intent = new Intent(context, PrivacyPolicyActivity.class);
        intent.putExtra(IS_UA, isUA);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        if (getIntent() != null) {
            // The extra defaults to false, so a missing flag shows the privacy policy.
            mIsUA = getIntent().getBooleanExtra(IS_UA, false);
            initView();
        }
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener((v) -> {
            Tracker.onClick(v);
            onBackPressed();
        });

        TextView titleTv = findViewById(R.id.pp_title);
        if (mIsUA) {
            titleTv.setText(R.string.setting_user_agreement);
        } else {
            titleTv.setText(R.string.setting_privacy_policy);
        }

        WebView webView = findViewById(R.id.local_web_view);
        // The bundled pages are shown with JavaScript turned off.
        webView.getSettings().setJavaScriptEnabled(false);
        if (mIsUA) {
            webView.loadUrl("file:///android_asset/user_agreement.htm");
        } else {
            webView.loadUrl("file:///android_asset/privacy_policy.htm");
        }
        // With a WebViewClient set, links followed inside the page load in this web view rather
        // than being handed to another app.
        webView.setWebViewClient(new WebViewClient());
    }
}
