/*
 * Logs a user in with a phone number and an SMS code. The SMS button asks the backend to send a
 * code and, on success, locks itself into a 60-second countdown driven by a Timer. A watcher on
 * the phone field restyles both buttons by whether the text has 11 characters, but leaves the SMS
 * button alone while it is locked. The login button signs in with the phone and code, and
 * LoginCallback calls randomUserInfo for a user without a nickname before closing with RESULT_OK
 * for the caller of startLogin. Eight quick taps on the app icon open FakeLoginActivity, whose OK
 * result also closes this screen with RESULT_OK.
 */
package com.torrodex.treehole.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.utils.GlobalParams;
import com.torrodex.treehole.utils.ToastUtils;
import com.minapp.android.sdk.BaaS;
import com.minapp.android.sdk.auth.Auth;
import com.minapp.android.sdk.auth.model.SignInWithPhoneRequest;
import com.minapp.android.sdk.model.StatusResp;
import com.minapp.android.sdk.user.User;
import com.minapp.android.sdk.util.BaseCallback;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends AppCompatActivity {

    private EditText mPhoneEt;
    private TextView mLoginBtn;
    private ProgressBar mProgressBar;
    TextView mSmsBtn;
    private EditText mSmsCodeEt;
    /**
     * True from an SMS tap until a send fails or the countdown ends; it blocks repeated sends and
     * keeps the phone watcher from overwriting the countdown text.
     */
    boolean isSmsSending = false;
    private Timer mTimer;
    /**
     * Seconds since the countdown started, incremented on the timer thread and read inside the
     * posted UI work.
     */
    private int mSmsSendingSec = 0;


    /**
     * Number of consecutive quick taps on the app icon; mLastFakeTimestamp holds the time of the
     * previous tap in milliseconds.
     */
    private int mFakeCount = 0;
    private long mLastFakeTimestamp = 0;

    public static void startLogin(Activity activity) {
        // The caller gets RESULT_OK under GlobalParams.REQUEST_LOGIN only after a successful
        // login; on failure this screen stays open.
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), GlobalParams.REQUEST_LOGIN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mProgressBar = findViewById(R.id.login_loading);
        mSmsCodeEt = findViewById(R.id.sms_code);
        mLoginBtn = findViewById(R.id.login_btn);
        mLoginBtn.setBackgroundResource(R.drawable.bg_round_23_grey_04_button);
        // The grey style does not disable the button, so a tap always sends whatever is typed. The
        // handler reads mPhoneEt only when tapped, after onCreate has assigned it further down.
        mLoginBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            mProgressBar.setVisibility(View.VISIBLE);
            String phone = mPhoneEt.getText().toString();
            String smsCode = mSmsCodeEt.getText().toString();
            loginOrRegister(phone, smsCode);
        });

        mSmsBtn = findViewById(R.id.sms_code_btn);
        mSmsBtn.setBackgroundResource(R.drawable.bg_round_19_grey_06_button);
        mSmsBtn.setTextColor(getResources().getColor(R.color.grey_light_04));
        mSmsBtn.setText(R.string.login_sms);
        mSmsBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            // A second tap during a send or a countdown does nothing.
            if (isSmsSending) {
                return;
            }
            isSmsSending = true;
            mSmsBtn.setText(R.string.login_sms_sending);
            mSmsBtn.setBackgroundResource(R.drawable.bg_round_19_grey_06_button);
            mSmsBtn.setTextColor(getResources().getColor(R.color.grey_light_04));

            // The phone text is sent as typed, with no length check here.
            BaaS.sendSmsCode(mPhoneEt.getText().toString(), new BaseCallback<StatusResp>() {
                @Override
                public void onSuccess(StatusResp statusResp) {
                    if (statusResp.isOk()) {
                        // The label shows 60 at once; the first timer tick, one second later,
                        // shows 59.
                        mSmsBtn.setText(getString(R.string.login_sms_delay, 60));
                        createTimer();
                    } else {
                        // A rejected send unlocks the button at once, with no countdown.
                        isSmsSending = false;
                        String message = getString(R.string.login_sms_sent_failed);
                        showLoginFailed(message);
                    }
                }

                @Override
                public void onFailure(Throwable throwable) {
                    // A failed request unlocks the button, as a rejection does.
                    isSmsSending = false;
                    mSmsBtn.setText(R.string.login_sms);
                    showLoginFailed(throwable.getLocalizedMessage());
                }
            });
        });



        mPhoneEt = findViewById(R.id.phone_number);
        TextWatcher afterTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the length is checked. The SMS button styling changes only while no send
                // or countdown is running, so the countdown text is not overwritten.
                if (mPhoneEt.getText().toString().length() == 11) {
                    mLoginBtn.setBackgroundResource(R.drawable.bg_round_23_gradient_green_button);
                    if (!isSmsSending) {
                        mSmsBtn.setText(R.string.login_sms);
                        mSmsBtn.setBackgroundResource(R.drawable.bg_border_19_jade_button);
                        mSmsBtn.setTextColor(getResources().getColor(R.color.jade));
                    }
                } else {
                    mLoginBtn.setBackgroundResource(R.drawable.bg_round_23_grey_04_button);
                    if (!isSmsSending) {
                        mSmsBtn.setBackgroundResource(R.drawable.bg_round_19_grey_06_button);
                        mSmsBtn.setTextColor(getResources().getColor(R.color.grey_light_04));
                        mSmsBtn.setText(R.string.login_sms);
                    }
                }
            }
        };
        mPhoneEt.addTextChangedListener(afterTextChangedListener);

        initFakeLogin();
    }

    private void showLoginSuccess(String welcomeName) {
        // The welcome string from resources is followed directly by the given name.
        ToastUtils.LoginToast(this, getString(R.string.login_welcome) + welcomeName);
    }

    final void showLoginFailed(String errorString) {
        // getLocalizedMessage can return null, and then the generic failure text is shown instead.
        if(errorString == null){
            errorString = getString(R.string.login_failed);
        }
        ToastUtils.LoginToast(this, errorString);
    }

    final void createTimer(){
        // The first tick comes after one second, then one every second.
        mTimer = new Timer();
        mSmsSendingSec = 0;
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The count is raised on the timer's thread, and the view changes are posted with
                // runOnUiThread. Tick 1 shows 59 and tick 60 shows 0. Tick 61 cancels the timer,
                // unlocks sending and restores the label, and restores the jade style only if the
                // phone still has 11 characters; otherwise the grey style set at send time
                // remains.
                mSmsSendingSec++;
                runOnUiThread(()->{
                    if(mSmsSendingSec == 61){
                        mSmsSendingSec = 0;
                        mTimer.cancel();
                        isSmsSending = false;
                        mSmsBtn.setText(R.string.login_sms);
                        if(mPhoneEt.getText().length() == 11) {
                            mSmsBtn.setBackgroundResource(R.drawable.bg_border_19_jade_button);
                            mSmsBtn.setTextColor(getResources().getColor(R.color.jade));
                        }
                    }else {
                        mSmsBtn.setText(getString(R.string.login_sms_delay, 60 - mSmsSendingSec));
                    }
                });
            }
        };
        mTimer.schedule(task, 1000, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running countdown would keep ticking into this finished screen.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private void loginOrRegister(String phone, String smsCode){
        // LoginCallback handles the result, and the progress bar shown by the tap is hidden on
        // failure or after the nickname step.
        Auth.signInWithPhoneInBackground(new SignInWithPhoneRequest(phone, smsCode), new LoginCallback());
    }


    private class LoginCallback implements BaseCallback<User> {

        @Override
        public void onSuccess(User user) {
            // When there is no nickname, the screen closes only after randomUserInfo succeeds, and
            // the toast then uses the typed phone text. If randomUserInfo fails, the screen stays
            // open even though the sign-in itself succeeded.
            if(user.getNickname() == null) {
                MinappApiRequest.randomUserInfo(new MinappApiRequest.LoadCallback<Integer>() {
                    @Override
                    public void onResponse(Integer object) {
                        mProgressBar.setVisibility(View.GONE);
                        showLoginSuccess(mPhoneEt.getText().toString());
                        setResult(Activity.RESULT_OK);
                        finish();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        mProgressBar.setVisibility(View.GONE);
                        showLoginFailed(throwable.getLocalizedMessage());
                    }
                });
            }else{
                // When a nickname exists, the screen closes at once and the toast uses the phone
                // stored on the user.
                showLoginSuccess(user.getPhone());
                setResult(Activity.RESULT_OK);
                finish();
            }
        }

        @Override
        public void onFailure(Throwable throwable) {
            mProgressBar.setVisibility(View.GONE);
            showLoginFailed(throwable.getLocalizedMessage());
        }
    }

    private void initFakeLogin(){
        ImageView appIcon = findViewById(R.id.app_icon);
        // eight taps on the icon, each within a second of the last, open the username login
        appIcon.setOnClickListener(v -> {
            Tracker.onClick(v);
            long now = System.currentTimeMillis();
            // Example: taps 500 ms apart raise the count from 1 to 8, and a gap of 1000 ms or more
            // restarts it at 1. The count is not reset after the screen opens, so each further
            // quick tap opens it again.
            if(now - mLastFakeTimestamp < 1000){
                mFakeCount++;
            }else {
                mFakeCount = 1;
            }
            mLastFakeTimestamp = now;
            if (mFakeCount >= 8) {
                Intent intent = new Intent(LoginActivity.this, FakeLoginActivity.class);
                // Request code 333 is matched in onActivityResult below.
                startActivityForResult(intent, 333);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the username screen closes this one; leaving that screen any
        // other way returns here.
        if(requestCode==333
        && resultCode == Activity.RESULT_OK){
            setResult(Activity.RESULT_OK);
            finish();
        }
    }
}
