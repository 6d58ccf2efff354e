/*
 * Lets the user edit their nickname and saves it to the current user when they leave. The field
 * starts with the stored nickname, and a watcher keeps the character counter in step with it. Both
 * the back key and the back button go through onBackPressed, which writes the name and reports
 * RESULT_OK to the caller on success.
 */
package com.torrodex.treehole.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.THApplication;
import com.torrodex.treehole.utils.ToastUtils;
import com.minapp.android.sdk.auth.CurrentUser;
import com.minapp.android.sdk.database.Record;
import com.minapp.android.sdk.util.BaseCallback;

public class ChangeNicknameActivity extends AppCompatActivity {

    /**
     * Request code that MineFragment matches in onActivityResult to refresh the nickname it shows.
     */
    public static int REQUEST_CHANGE_NICKNAME = 100;

    private EditText mNicknameEt;

    private TextView mWordCount;

    public static void startChangeNicknameForResult(Fragment fragment) {
        fragment.startActivityForResult(new Intent(fragment.requireActivity(), ChangeNicknameActivity.class), REQUEST_CHANGE_NICKNAME);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_nickname);

        bindUi();
    }

    /**
     * Replaces the default back behaviour: the screen closes only from a save callback, so with an
     * empty field pressing back does nothing and the screen stays open.
     */
    @Override
    public void onBackPressed() {
        String nickname = mNicknameEt.getText().toString();
        if (nickname.length() > 0) {
            CurrentUser user = THApplication.getCurrentUser();
            user.setNickname(nickname);
            user.saveInBackground(new BaseCallback<Record>() {
                @Override
                public void onSuccess(Record result) {
                    // OK is set only after a successful save; on failure the screen still closes,
                    // but the caller gets the default cancelled result and keeps showing the old
                    // name.
                    setResult(Activity.RESULT_OK);
                    finish();
                }

                @Override
                public void onFailure(Throwable t) {
                    ToastUtils.RequestMinApiError(ChangeNicknameActivity.this, t);
                    finish();
                }
            });
        }
    }

    private void bindUi() {
        TextView backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            onBackPressed();
        });

        mNicknameEt = findViewById(R.id.nickname_et);
        mNicknameEt.setText(THApplication.getCurrentUser().getNickname());

        mWordCount = findViewById(R.id.nickname_word_count);
        // Seeds the counter from the stored nickname, since the watcher only fires on later edits.
        mWordCount.setText(getString(R.string.mine_nickname_text_count, THApplication.getCurrentUser().getNickname().length()));

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int count = mNicknameEt.getText().length();
                mWordCount.setText(getString(R.string.mine_nickname_text_count, count));
            }
        };
        mNicknameEt.addTextChangedListener(textWatcher);

        ImageView clearBtn = findViewById(R.id.clear_nickname_btn);
        clearBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            // Clearing fires the watcher, so the counter drops to 0.
            mNicknameEt.setText("");
        });
    }

}
