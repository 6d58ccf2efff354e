/*
 * Shows a success or failure page after a payment and returns RESULT_OK under request code 303 to
 * the screen that opened it. The calling payment screen treats that return as its cue to finish.
 */
package com.torrodex.treehole.ui.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;

public class PayResultActivity extends AppCompatActivity {
    private static final String EXTRA_PAY_RESULT = "pay_result";
    private int mResult;

    public static void startPayResult(Activity activity, int result) {
        Intent intent = new Intent(activity, PayResultActivity.class);
        intent.putExtra(EXTRA_PAY_RESULT, result);
        activity.startActivityForResult(intent, 303);
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            // A missing extra defaults to 1, so the success layout shows; any value other than 1
            // shows the failure layout.
            mResult = getIntent().getIntExtra(EXTRA_PAY_RESULT, 1);
            if (mResult == 1) {
                setContentView(R.layout.activity_pay_result_success);
            } else {
                setContentView(R.layout.activity_pay_result_fail);
            }
            bindUi();
        }
    }

    /**
     * Every way back reports RESULT_OK, including from the failure page, so the opener closes
     * whichever page was shown.
     */
    @Override public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        this.finish();
    }

    private void bindUi() {
        findViewById(R.id.pay_result_action_btn).setOnClickListener((v) -> {
            Tracker.onClick(v);
            // The action button closes the page only on success; on the failure page a tap does
            // nothing and the back key leaves.
            if (mResult == 1) {
                this.onBackPressed();
            }
        });
    }
}
