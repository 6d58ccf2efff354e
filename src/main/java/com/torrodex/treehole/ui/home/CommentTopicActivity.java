/*
 * Shows one topic with its paged comment list and lets the user comment on it and like or unlike
 * it, then reports the changes back to the screen that opened it. A caller starts it through one
 * of the two start methods, passing the topic, its list position and whether to focus the comment
 * box. onCreate reads these, fills the topic header, wires the controls and loads page 0.
 * loadComment, the scroll listener, the refresh listener and LoadResponse share mCurrentPage,
 * mIsLoading and mIsNoMoreComment, so that one page load runs at a time and results for a replaced
 * page are dropped. After each successful like, unlike or comment, updateResult stores the count
 * changes as the activity result.
 */
package com.torrodex.treehole.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Topic;
import com.torrodex.treehole.request.minapp.model.TopicComment;
import com.torrodex.treehole.utils.DateUtils;
import com.torrodex.treehole.utils.ToastUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class CommentTopicActivity extends AppCompatActivity {
    /**
     * Request code that both start methods pass to startActivityForResult; the caller matches the
     * returned result on this value.
     */
    public static final int REQUEST_COMMENT = 300;

    private static final String EXTRA_TOPIC = "extra_topic";
    private static final String EXTRA_COMMENT_DIRECT = "comment_direct";
    public static final String EXTRA_POSITION = "extra_position";
    /**
     * Carries the difference between the shown like count and the count at opening, as set by
     * updateResult, not a like status.
     */
    public static final String EXTRA_LIKE_STATUS = "like_status";
    /**
     * Carries the difference between the shown comment count and the count at opening, as set by
     * updateResult.
     */
    public static final String EXTRA_COMMENT_STATUS = "comment_status";
    TextView mLikeCount;
    TextView mCommentCount;
    CommentTopicRecyclerViewAdapter mAdapter;
    Topic mTopic;
    private EditText mCommentEt;
    /**
     * Counts taken from the topic when the screen opens; updateResult subtracts them from the
     * shown counts to report how much changed.
     */
    private int mOriginalCommentCount = 0;
    private int mOriginalLikeCount = 0;
    private boolean mCommentDirect;
    private int mPosition;
    /**
     * Set at the start of every page load and cleared by postLoading when the matching response or
     * error arrives; the scroll and refresh listeners start nothing while it is set.
     */
    private boolean mIsLoading = false;
    /**
     * Page of the newest requested load; each LoadResponse compares its own page with this to drop
     * stale results, and a failed later page steps it back by one.
     */
    private int mCurrentPage = 0;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Set when a page comes back empty so the scroll listener stops asking for more; a page 0
     * response clears it again.
     */
    private boolean mIsNoMoreComment = false;
    /**
     * Set before a like or unlike request and cleared in both of that request's callbacks.
     */
    private boolean mIsLiking = false;

    /**
     * Starts this screen from a fragment so the result returns to that fragment's
     * onActivityResult; direct set to true focuses the comment box on open.
     */
    public static void startCommentTopicForResult(Topic topic, int position, Fragment fragment, boolean direct) {
        Intent intent = new Intent(fragment.requireContext(), CommentTopicActivity.class);
        intent.putExtra(EXTRA_TOPIC, topic);
        intent.putExtra(EXTRA_COMMENT_DIRECT, direct);
        intent.putExtra(EXTRA_POSITION, position);
        fragment.startActivityForResult(intent, REQUEST_COMMENT);
    }

    /**
     * Same as the fragment variant, but the result is delivered to the given activity.
     */
    public static void startCommentTopicForResult(Topic topic, int position, Activity activity, boolean direct) {
        Intent intent = new Intent(activity, CommentTopicActivity.class);
        intent.putExtra(EXTRA_TOPIC, topic);
        intent.putExtra(EXTRA_COMMENT_DIRECT, direct);
        intent.putExtra(EXTRA_POSITION, position);
        activity.startActivityForResult(intent, REQUEST_COMMENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_topic);

        if(getIntent() == null) {
            return;
        }

        mTopic = getIntent().getParcelableExtra(EXTRA_TOPIC);
        mCommentDirect = getIntent().getBooleanExtra(EXTRA_COMMENT_DIRECT, false);
        // -1 when the caller gave no position; the value is passed back unchanged in the result.
        mPosition = getIntent().getIntExtra(EXTRA_POSITION, -1);
        mOriginalLikeCount = mTopic.likeCount;
        mOriginalCommentCount = mTopic.commentCount;

        // initView and bindUi both read mTopic, so the extras must be read first, and bindUi
        // creates mAdapter, which loadComment needs before it runs.
        initView();
        bindUi();

        loadComment(0);
    }

    /**
     * Fills the topic header from mTopic once, at creation; the icons chosen here are not changed
     * again by this class.
     */
    private void initView() {
        CircleImageView userAvatarView = findViewById(R.id.topic_user_avatar_iv);
        Glide.with(this)
                .load(mTopic.avatarUrl)
                .placeholder(R.color.white_green_light)
                .into(userAvatarView);

        TextView userNameTv = findViewById(R.id.topic_user_name_tv);
        userNameTv.setText(mTopic.nickname);

        TextView topicContentTv = findViewById(R.id.comment_topic_content_tv);
        topicContentTv.setText(mTopic.content);

        // tag
        TextView tag1Tv = findViewById(R.id.topic_tag1_tv);
        TextView tag2Tv = findViewById(R.id.topic_tag2_tv);
        TextView tag3Tv = findViewById(R.id.topic_tag3_tv);
        // Tags fill the row from tag3Tv backwards: with tags [a, b], tag3Tv shows a, tag2Tv shows
        // b and tag1Tv is hidden. An empty list hides all three, and a null list leaves the views
        // as the layout defines them.
        List<String> tags = mTopic.tags;
        if(tags != null) {
            if (tags.size() >= 1) {
                tag3Tv.setText(tags.get(0));
                tag3Tv.setVisibility(View.VISIBLE);
            } else {
                tag3Tv.setVisibility(View.INVISIBLE);
                tag2Tv.setVisibility(View.INVISIBLE);
                tag1Tv.setVisibility(View.INVISIBLE);
            }
            if (tags.size() >= 2) {
                tag2Tv.setText(tags.get(1));
                tag2Tv.setVisibility(View.VISIBLE);
            } else {
                tag2Tv.setVisibility(View.INVISIBLE);
                tag1Tv.setVisibility(View.INVISIBLE);
            }
            if (tags.size() >= 3) {
                tag1Tv.setText(tags.get(2));
                tag1Tv.setVisibility(View.VISIBLE);
            } else {
                tag1Tv.setVisibility(View.INVISIBLE);
            }
        }

        // comment icon
        ImageView commentIconView = findViewById(R.id.topic_comments_iv);
        // Status 1 picks the selected icon and any other value the normal one; the like icon below
        // follows the same rule.
        if(mTopic.commentStatus == 1) {
            commentIconView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_comment_32_x_32_selected);
        } else {
            commentIconView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_comment_32_x_32_normal);
        }

        // like icon
        ImageView likeIconView = findViewById(R.id.topic_likes_iv);
        if(mTopic.likeStatus == 1) {
            likeIconView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_thumb_32_x_32_selected);
        } else {
            likeIconView.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_thumb_32_x_32_normal);
        }

        // time
        TextView topicTimeTv = findViewById(R.id.topic_time_tv);
        topicTimeTv.setText(DateUtils.updatedAt2String(this, mTopic.updatedAt));
    }

    /**
     * Creates mAdapter, mRefreshLayout, mCommentCount and mLikeCount, which the callbacks,
     * loadComment and updateResult all read, and wires the back, send, like and refresh controls.
     */
    private void bindUi() {
        TextView backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(
                v -> {
                    Tracker.onClick(v);

                    onBackPressed();
                }
        );

        mCommentEt = findViewById(R.id.comment_input_et);
        // Focuses the input when the caller asked to comment directly.
        if(mCommentDirect) {
            mCommentEt.requestFocus();
        }

        TextView commentBtn = findViewById(R.id.comment_send_btn);
        commentBtn.setOnClickListener(
                v -> {
                    Tracker.onClick(v);

                    // The text is read when the button is tapped and sent as it is, whether empty
                    // or not.
                    MinappApiRequest.postTopicComment(
                            mTopic.id,
                            mTopic.commentCountId,
                            mCommentEt.getText().toString(),
                            new MinappApiRequest.LoadCallback<Integer>() {
                                @Override
                                public void onResponse(Integer data) {
                                    ToastUtils.PostToast(
                                            CommentTopicActivity.this,
                                            ToastUtils.REQUEST_SUCCESS
                                    );
                                    // Reloads from page 0 so the new comment shows. This runs even
                                    // while a later page is loading, and that page's response is
                                    // then dropped by LoadResponse.
                                    loadComment(0);
                                    // The new count comes from the shown text rather than from
                                    // mTopic, so repeated comments keep adding: 5 becomes 6, then
                                    // 7.
                                    int commentCount = Integer.parseInt(
                                            String.valueOf(mCommentCount.getText())) + 1;
                                    mCommentCount.setText(String.valueOf(commentCount));
                                    mAdapter.updateCommentCount(commentCount);
                                    updateResult();
                                }

                                @Override
                                public void onError(Throwable error) {
                                    ToastUtils.RequestMinApiError(CommentTopicActivity.this, error);
                                }
                            }
                    );

                    // Runs right after the request is issued, before any response arrives.
                    mCommentEt.setText("");
                }
        );

        // Starts with the count from mTopic; the send callback keeps it in step through
        // updateCommentCount.
        mAdapter = new CommentTopicRecyclerViewAdapter(mTopic.commentCount);
        RecyclerView recyclerView = findViewById(R.id.comment_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Stops when a load is already running or an empty page has marked the end.
                if (mIsLoading || mIsNoMoreComment) {
                    return;
                }

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    // itemCount includes the header and footer rows, so with 20 comments it is 22,
                    // and the next page is requested once the last visible position reaches 12.
                    int itemCount = layoutManager.getItemCount();
                    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    //判断是否滑动到底
                    if (lastVisibleItemPosition >= itemCount - 10) {
                        // Posting defers loadComment, which notifies the adapter, until after this
                        // scroll callback returns. mIsLoading is set now, so the scroll events
                        // before the posted load runs don't post another one.
                        mIsLoading = true;
                        new Handler().post(() -> loadComment(mCurrentPage + 1));
                    }
                }
            }
        });

        mRefreshLayout = findViewById(R.id.comment_list_refresh);
        mRefreshLayout.setColorSchemeResources(R.color.lake_green_light);
        mRefreshLayout.setOnRefreshListener(
                () -> {
                    // A pull while a load is running starts nothing itself; the spinner stays
                    // until that load's postLoading hides it.
                    if(!mIsLoading) {
                        loadComment(0);
                    }
                }
        );

        mCommentCount = findViewById(R.id.topic_comments_tv);
        mCommentCount.setText(String.valueOf(mTopic.commentCount));
        mLikeCount = findViewById(R.id.topic_likes_tv);
        mLikeCount.setText(String.valueOf(mTopic.likeCount));
        TextView likeBtn = findViewById(R.id.topic_like_btn);
        likeBtn.setOnClickListener(
                v -> {
                    Tracker.onClick(v);

                    // 0 takes the like path and any other value takes the unlike path. likeStatus
                    // flips only after the server confirms, so taps until then are ignored.
                    if (mIsLiking) {
                        return;
                    }
                    mIsLiking = true;
                    if (mTopic.likeStatus == 0) {
                        MinappApiRequest.postTopicLike(
                                mTopic.id,
                                mTopic.likeCountId,
                                new MinappApiRequest.LoadCallback<Integer>() {
                                    @Override
                                    public void onResponse(Integer data) {
                                        mIsLiking = false;
                                        ToastUtils.PostToast(
                                                CommentTopicActivity.this,
                                                ToastUtils.REQUEST_SUCCESS
                                        );
                                        // Taken from the shown count plus one, so each confirmed
                                        // like moves it by exactly one, and the unlike path below
                                        // subtracts one the same way.
                                        int likeCount = Integer.parseInt(
                                                String.valueOf(mLikeCount.getText())) + 1;
                                        mLikeCount.setText(String.valueOf(likeCount));
                                        mTopic.likeStatus = 1;
                                        updateResult();
                                    }

                                    @Override
                                    public void onError(Throwable error) {
                                        mIsLiking = false;
                                        ToastUtils.RequestMinApiError(CommentTopicActivity.this, error);
                                    }

                                }
                        );
                    } else {
                        MinappApiRequest.postTopicUnLike(
                                mTopic.id,
                                mTopic.likeCountId,
                                new MinappApiRequest.LoadCallback<Integer>() {
                                    @Override
                                    public void onResponse(Integer data) {
                                        mIsLiking = false;
                                        ToastUtils.PostToast(
                                                CommentTopicActivity.this,
                                                ToastUtils.REQUEST_SUCCESS
                                        );
                                        int likeCount = Integer.parseInt(
                                                String.valueOf(mLikeCount.getText())) - 1;
                                        mLikeCount.setText(String.valueOf(likeCount));
                                        mTopic.likeStatus = 0;
                                        updateResult();
                                    }

                                    @Override
                                    public void onError(Throwable error) {
                                        mIsLiking = false;
                                        ToastUtils.RequestMinApiError(CommentTopicActivity.this, error);
                                    }

                                }
                        );
                    }
                }
        );

    }

    /**
     * Sets RESULT_OK with the position and the like and comment count changes since opening, each
     * parsed from the shown text; opened with 3 likes and now showing 4 gives 1. It is called only
     * after a successful request, so a screen closed without one returns the platform's default
     * canceled result.
     */
    final void updateResult() {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_POSITION, mPosition);
        int likeCount = Integer.parseInt(mLikeCount.getText().toString());
        int commentCount = Integer.parseInt(mCommentCount.getText().toString());
        intent.putExtra(EXTRA_LIKE_STATUS, likeCount - mOriginalLikeCount);
        intent.putExtra(EXTRA_COMMENT_STATUS, commentCount - mOriginalCommentCount);
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Marks a load as running, makes the page current, switches the footer (hidden text for page
     * 0, loading text otherwise) and requests the page. The LoadResponse carries the page so its
     * callbacks can check it is still the current one.
     */
    final void loadComment(int page) {
        mIsLoading = true;

        mCurrentPage = page;

        if(page == 0) {
            mAdapter.notifyInit();
        } else {
            mAdapter.notifyLoading();
        }

        MinappApiRequest.listTopicComment(
                page,
                mTopic.id,
                new LoadResponse(page)
        );
    }

    /**
     * Ends a load by stopping the refresh spinner and letting the scroll and refresh listeners
     * start the next one; only the current page's response or error reaches it.
     */
    private void postLoading() {
        mRefreshLayout.setRefreshing(false);

        mIsLoading = false;
    }

    /**
     * Callback for one page request; it keeps its page so it can ignore results once a newer load
     * has replaced mCurrentPage.
     */
    private class LoadResponse implements MinappApiRequest.LoadCallback<List<TopicComment>> {
        private final int mPage;

        LoadResponse(int page) {
            mPage = page;
        }

        @Override
        public void onResponse(List<TopicComment> data) {
            // A later page that was asked for before a reload from page 0 is dropped.
            if (mPage != mCurrentPage) {
                return;
            }
            // A page 0 result replaces the whole list, so old comments are cleared only when the
            // new ones arrive, and the end flag is reset.
            if (mCurrentPage == 0) {
                mAdapter.clearData();
                mIsNoMoreComment = false;
            }

            // An empty page, page 0 included, marks the end of the list. A page with comments
            // keeps the footer status that loadComment set.
            if (data.size() == 0) {
                mIsNoMoreComment = true;

                mAdapter.notifyNoMoreData();
            } else {
                mAdapter.addData(data);
            }

            postLoading();
        }

        @Override
        public void onError(Throwable error) {
            if (mPage != mCurrentPage) {
                return;
            }
            ToastUtils.RequestMinApiError(CommentTopicActivity.this, error);
            // The failed page is asked for again by the next scroll.
            if (mCurrentPage > 0) {
                mCurrentPage--;
            }
            postLoading();
        }
    }
}
