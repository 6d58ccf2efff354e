/*
 * Lets the user rate and review the teacher of one order in two server steps. The order arrives as
 * a parcelable extra, and its teacher's avatar and name are shown. A send tap first posts the star
 * rating and text as a teacher comment, then marks the order as commented. The two flags stop a
 * second tap from starting a parallel send and let a retry skip a comment that is already stored.
 * RESULT_OK goes back only after both steps succeed.
 */
package com.torrodex.treehole.ui.mine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.utils.GlobalParams;
import com.torrodex.treehole.utils.ToastUtils;
import com.minapp.android.sdk.database.BatchResult;
import com.minapp.android.sdk.database.Record;

import de.hdodenhof.circleimageview.CircleImageView;

public class CommentOrderActivity extends AppCompatActivity {

    private static final String EXTRA_ORDER = "extra_order";

    private EditText mCommentContent;

    private TextView mWordCount;

    private TextView mRatingTv;

    private RatingBar mRating;

    private Order mOrder;

    // Set while a send is under way, so further taps start nothing.
    private boolean mSending;

    // Set once the comment is stored, so a retry after a failed status update only updates it.
    private boolean mCommented;

    /**
     * Both starters use the same request code, so the result reaches whichever activity or
     * fragment launched this screen.
     */
    public static void startCommentOrderForResult(Activity activity, Order order) {
        Intent intent = new Intent(activity, CommentOrderActivity.class);
        intent.putExtra(EXTRA_ORDER, order);
        activity.startActivityForResult(intent, GlobalParams.REQUEST_COMMENT_ORDER);
    }

    public static void startCommentOrderForResult(Fragment fragment, Order order) {
        Intent intent = new Intent(fragment.requireActivity(), CommentOrderActivity.class);
        intent.putExtra(EXTRA_ORDER, order);
        fragment.startActivityForResult(intent, GlobalParams.REQUEST_COMMENT_ORDER);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_order);

        // The order extra must be present, because initView reads mOrder fields directly.
        if (getIntent() != null) {
            mOrder = getIntent().getParcelableExtra(EXTRA_ORDER);

            initView();

            bindUi();
        }
    }

    private void initView() {
        CircleImageView avatar = findViewById(R.id.comment_order_teacher_avatar_iv);
        Glide.with(this)
                .load(mOrder.teacherAvatar)
                .placeholder(R.color.white_green_light)
                .into(avatar);

        TextView teacherName = findViewById(R.id.comment_order_teacher_name_tv);
        teacherName.setText(mOrder.teacherName);
    }

    private void bindUi() {
        TextView backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            onBackPressed();
        });

        mCommentContent = findViewById(R.id.comment_order_content_et);
        mWordCount = findViewById(R.id.comment_order_word_count_tv);
        // The field starts empty, so the counter is set to 0 here instead of waiting for the first
        // edit.
        mWordCount.setText(getString(R.string.teacher_ask_text_count, 0));

        mRatingTv = findViewById(R.id.comment_order_rating_tv);
        mRating = findViewById(R.id.comment_order_rating_rb);
        // Order matters: index i holds the label for i+1 stars.
        final int[] ratings = new int[] {
                R.string.comment_order_rating_1,
                R.string.comment_order_rating_2,
                R.string.comment_order_rating_3,
                R.string.comment_order_rating_4,
                R.string.comment_order_rating_5,
        };
        mRating.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            Tracker.onRatingChanged(ratingBar, rating, fromUser);
            // Whole stars 1 to 5 pick labels at index 0 to 4. The float is truncated, so 3.5 shows
            // the 3-star label, and a bar dragged to 0 shows the 1-star label.
            mRatingTv.setText(ratings[Math.max((int)rating, 1) - 1]);
        });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int count = mCommentContent.getText().length();
                mWordCount.setText(getString(R.string.teacher_ask_text_count, count));
            }
        };
        mCommentContent.addTextChangedListener(textWatcher);

        TextView sendBtn = findViewById(R.id.comment_order_send_btn);
        sendBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            // Drops taps while a request is pending; every path that ends without closing the
            // screen clears the flag again.
            if (mSending) return;
            mSending = true;
            // The comment was stored on an earlier tap whose status update failed, so only the
            // update is retried.
            if (mCommented) {
                updateCommentStatus();
                return;
            }
            // The rating is truncated to a whole number, so 4.5 stars posts 4 and a bar at 0 posts
            // 0.
            MinappApiRequest.postTeacherComment(mOrder, (int)mRating.getRating(), mCommentContent.getText().toString(),
                    new MinappApiRequest.LoadCallback<Record>() {
                @Override
                public void onResponse(Record response) {
                    // Set before the update starts, so a failure there does not lead to a second
                    // comment being posted.
                    mCommented = true;
                    // 更新订单状态
                    updateCommentStatus();
                }

                @Override
                public void onError(Throwable t) {
                    // Nothing was stored, so the next tap posts the comment again from the start.
                    mSending = false;
                    ToastUtils.RequestMinApiError(CommentOrderActivity.this, t);
                }
            });
        });
    }

    final void updateCommentStatus() {
        // This runs only once the comment is stored. If it fails, the comment stays posted and the
        // screen stays open, so another tap on send only retries this update.
        MinappApiRequest.updateOrderStatus(GlobalParams.ORDER_STATUS_COMMENTED, mOrder.id, new MinappApiRequest.LoadCallback<BatchResult>() {
            @Override
            public void onResponse(BatchResult response) {
                ToastUtils.PostToast(CommentOrderActivity.this, ToastUtils.REQUEST_SUCCESS);
                // Tells the caller that the order changed state.
                setResult(Activity.RESULT_OK);
                finish();
            }

            @Override
            public void onError(Throwable t) {
                // mCommented stays true here, so the next tap goes straight back to this update.
                mSending = false;
                ToastUtils.RequestMinApiError(CommentOrderActivity.this, t);
            }
        });
    }

}
