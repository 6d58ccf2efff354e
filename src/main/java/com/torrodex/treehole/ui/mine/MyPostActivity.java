/*
 * Shows the signed-in user's own topics as an endlessly scrolling list that loads pages on demand.
 * Each page request goes through loadTopic, which sets the busy flag and current page;
 * LoadResponse then clears the list on page 0, appends or marks the end, and releases the flag.
 * Pull-to-refresh reloads from page 0, and scrolling near the bottom asks for the next page. Like,
 * comment and detail taps come back from the adapter; results returned by the comment screen are
 * folded into the matching row so the list stays in step without a reload.
 */
package com.torrodex.treehole.ui.mine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Topic;
import com.torrodex.treehole.ui.home.CommentTopicActivity;
import com.torrodex.treehole.ui.home.TopicRecyclerViewAdapter;
import com.torrodex.treehole.utils.ToastUtils;

import java.util.List;

public class MyPostActivity extends AppCompatActivity
        implements TopicRecyclerViewAdapter.OnClickTopic {
    private SwipeRefreshLayout mRefreshLayout;
    private TopicRecyclerViewAdapter mAdapter;
    /**
     * Set for the whole time a page request is in flight and cleared only in postLoading; the
     * scroll listener and refresh listener both back off while it is true, so at most one page
     * request runs at a time.
     */
    private boolean mIsLoading = false;
    /**
     * The page most recently requested, set before the request goes out; LoadResponse reads it to
     * tell a fresh load (0) from an appended page.
     */
    private int mCurrentPage = 0;
    /**
     * Set once a page comes back empty and reset only by a page-0 load, so after the end is
     * reached scrolling stops asking for more until the user refreshes.
     */
    private boolean mIsNoMoreTopic = false;

    public static void startMyPost(Context context) {
        Intent intent = new Intent(context, MyPostActivity.class);
        context.startActivity(intent);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_post);
        bindUi();
        loadTopic(0);
    }

    /**
     * Applies changes made on the comment screen to one row: the extras carry the row position, a
     * like delta and a count of new comments, and a missing position (default -1) means nothing is
     * updated.
     */
    @Override public void onActivityResult(
            int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CommentTopicActivity.REQUEST_COMMENT
                && resultCode == Activity.RESULT_OK && data != null) {
            int position = data.getIntExtra(
                    "extra_position", -1);
            int likeStatus = data.getIntExtra(
                    "like_status", 0);
            int commentIncrement = data.getIntExtra(
                    "comment_status", 0);
            if (position >= 0) {
                // Only a positive comment count is applied; a like status of 0 means the like
                // state did not change, and any other value is passed to the adapter as the like
                // delta.
                if (commentIncrement > 0) {
                    mAdapter.updateCommentCount(position, commentIncrement);
                }
                if (likeStatus != 0) {
                    mAdapter.updateLikeCount(position, likeStatus);
                }
            }
        }
    }

    private void bindUi() {
        mAdapter = new TopicRecyclerViewAdapter(this);

        findViewById(R.id.back_btn).setOnClickListener((v) -> {
            Tracker.onClick(v);
            this.onBackPressed();
        });

        RecyclerView postList = findViewById(R.id.my_post_list);
        postList.setLayoutManager(new LinearLayoutManager(this));
        postList.setAdapter(mAdapter);
        postList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(
                    @NonNull RecyclerView recyclerView, int dx, int dy) {
                if (mIsLoading || mIsNoMoreTopic) {
                    return;
                }
                LinearLayoutManager layoutManager =
                        (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // prefetch the next page when close to the end of the list; the lock is set
                    // now so that further scroll callbacks before the load runs post no second one
                    if (lastVisibleItem >= totalItemCount - 10) {
                        mIsLoading = true;
                        // The load is posted rather than run here, so the adapter is notified
                        // after this scroll callback returns instead of during it.
                        new Handler().post(() -> {
                            loadTopic(mCurrentPage + 1);
                        });
                    }
                }
            }
        });

        mRefreshLayout = findViewById(R.id.my_post_list_refresh);
        mRefreshLayout.setColorSchemeResources(R.color.lake_green_light);
        // A refresh gesture during a running load is dropped, and the spinner is turned off when
        // that running load finishes in postLoading.
        mRefreshLayout.setOnRefreshListener(() -> {
            if (mIsLoading) {
                return;
            }
            loadTopic(0);
        });
    }

    /**
     * Page 0 tells the adapter to reset for a first load, while later pages tell it to show a
     * loading row below the current data.
     */
    private void loadTopic(int page) {
        mIsLoading = true;
        mCurrentPage = page;
        if (page == 0) {
            mAdapter.notifyInit();
        } else {
            mAdapter.notifyLoading();
        }
        MinappApiRequest.listMyPostWithLikeStatus(page, new LoadResponse());
    }

    private void postLoading() {
        mRefreshLayout.setRefreshing(false);
        mIsLoading = false;
    }

    private class LoadResponse
            implements MinappApiRequest.LoadCallback<List<Topic>> {
        /**
         * On page 0 old rows are dropped before new ones are added, so a refresh replaces the
         * list; an empty page marks the end of the list and keeps the current rows.
         */
        @Override public void onResponse(List<Topic> response) {
            if (mCurrentPage == 0) {
                mAdapter.clearData();
                mIsNoMoreTopic = false;
            }
            if (response.size() == 0) {
                mIsNoMoreTopic = true;
                mAdapter.notifyNoMoreData();
            } else {
                mAdapter.addData(response);
            }
            postLoading();
        }

        /**
         * For example, if page 3 fails the page drops to 2, so the next scroll trigger asks for
         * page 3 again; page 0 is left as is.
         */
        @Override public void onError(Throwable t) {
            ToastUtils.RequestMinApiError(MyPostActivity.this, t);
            // the failed page is asked for again on the next scroll
            if (mCurrentPage > 0) mCurrentPage--;
            postLoading();
        }
    }

    @Override public void viewDetail(Topic item, int pos) {
        CommentTopicActivity.startCommentTopicForResult(
                item, pos, this, false);
    }

    /**
     * A like status of 0 sends a like and adds 1 to the row's count; any other status sends an
     * unlike and subtracts 1, and the row changes only after the server call succeeds.
     */
    @Override public void like(Topic item, int pos) {
        if (item.likeStatus == 0) {
            MinappApiRequest.postTopicLike(item.id, item.likeCountId,
                    new MinappApiRequest.LoadCallback<Integer>() {
                        @Override public void onResponse(Integer response) {
                            ToastUtils.PostToast(MyPostActivity.this, ToastUtils.REQUEST_SUCCESS);
                            mAdapter.updateLikeCount(pos, 1);
                        }

                        @Override public void onError(Throwable t) {
                            ToastUtils.RequestMinApiError(MyPostActivity.this, t);
                        }
                    });
        } else {
            MinappApiRequest.postTopicUnLike(item.id, item.likeCountId,
                    new MinappApiRequest.LoadCallback<Integer>() {
                        @Override public void onResponse(Integer response) {
                            ToastUtils.PostToast(MyPostActivity.this, ToastUtils.REQUEST_SUCCESS);
                            mAdapter.updateLikeCount(pos, -1);
                        }

                        @Override public void onError(Throwable t) {
                            ToastUtils.RequestMinApiError(MyPostActivity.this, t);
                        }
                    });
        }
    }

    @Override public void comment(Topic item, int pos) {
        CommentTopicActivity.startCommentTopicForResult(
                item, pos, this, true);
    }
}
