/*
 * Shows a paged, pull-to-refresh list of topics and lets the user open, comment on, like or unlike
 * each one. Loading follows the same path as the teacher list: loadTopic records the page and sets
 * mIsLoading, MinappApiRequest answers through LoadResponse, and postLoading clears the flag and
 * stops the spinner. onActivityResult reloads from page 0 after a new topic is posted. It also
 * applies like and comment changes reported by the comment screen to the row at the returned
 * position. Likes made from a row are sent to the server first, then applied to the adapter as a
 * count change of 1 or -1.
 */
package com.torrodex.treehole.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Topic;
import com.torrodex.treehole.utils.GlobalParams;
import com.torrodex.treehole.utils.ToastUtils;

import java.util.List;

public class TopicFragment extends Fragment implements TopicRecyclerViewAdapter.OnClickTopic {
    /**
     * Set while a request is pending or posted; scroll paging and swipe refresh do nothing while
     * it is set.
     */
    private boolean mIsLoading = false;
    /**
     * Page of the latest request. LoadResponse reads it to choose between replacing and appending.
     */
    private int mCurrentPage = 0;
    /**
     * Set by an empty page and cleared by any page-0 response.
     */
    private boolean mIsNoMoreTopic = false;

    // View资源
    private SwipeRefreshLayout mRefreshLayout;
    private TopicRecyclerViewAdapter mAdapter;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_topic_list, container, false);

        mAdapter = new TopicRecyclerViewAdapter(this);

        RecyclerView recyclerView = view.findViewById(R.id.topic_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(
                    @NonNull RecyclerView recyclerView,
                    int dx,
                    int dy
            ) {
                if (mIsLoading || mIsNoMoreTopic) {
                    return;
                }

                // The cast holds because the list is given a LinearLayoutManager when the view is
                // created.
                LinearLayoutManager layoutManager =
                        (LinearLayoutManager) recyclerView.getLayoutManager();

                if (layoutManager == null) {
                    return;
                }

                // totalItem includes the footer. With 45 topics plus the footer (46 items), the
                // next page is requested once the last visible position reaches 36.
                int totalItem = layoutManager.getItemCount();
                int lastItem = layoutManager.findLastVisibleItemPosition();

                if (lastItem < totalItem - 10) {
                    return;
                }

                // Posted because loadTopic notifies the adapter, which RecyclerView rejects inside
                // a scroll callback. mIsLoading is set now, so the scroll events before the posted
                // load runs don't post another one.
                mIsLoading = true;
                // mCurrentPage is read when the posted task runs, not when it is posted.
                new Handler().post(() -> loadTopic(mCurrentPage + 1));
            }
        });

        mRefreshLayout = view.findViewById(R.id.topic_refresh_layout);
        mRefreshLayout.setColorSchemeResources(R.color.lake_green_light);
        // A swipe during a running load is ignored, but that load's postLoading still stops the
        // spinner.
        mRefreshLayout.setOnRefreshListener(() -> {
            if (!mIsLoading) {
                loadTopic(0);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so the adapter and refresh layout exist
        // before the first request.
        loadTopic(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100: a topic was created, 300: a topic was viewed or commented
        if (requestCode == GlobalParams.REQUEST_POST) {
            // The reload is deferred to a later pass of the main thread's message queue. The
            // spinner is turned on by hand because no swipe started this reload, and then the list
            // is replaced from page 0.
            if (resultCode == Activity.RESULT_OK) {
                new Handler().post(() -> {
                    mRefreshLayout.setRefreshing(true);

                    loadTopic(0);
                });
            }
        } else if (requestCode == CommentTopicActivity.REQUEST_COMMENT) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            if (data == null) {
                return;
            }

            // Defaults: a position of -1 is ignored, and a like or comment status of 0 changes
            // nothing.
            int position = data.getIntExtra("extra_position", -1);
            int likeStatus = data.getIntExtra("like_status", 0);
            int commentStatus = data.getIntExtra("comment_status", 0);

            if (position < 0) {
                return;
            }

            // Only a positive comment_status is applied, and it is passed to the adapter
            // unchanged.
            if (commentStatus > 0) {
                mAdapter.updateCommentCount(position, commentStatus);
            }

            // Any nonzero like_status is passed on unchanged, as the same argument that like()
            // fills with 1 or -1.
            if (likeStatus == 0) {
                return;
            }

            mAdapter.updateLikeCount(position, likeStatus);
        }
    }

    /**
     * The page is recorded before the request so that LoadResponse can tell a refresh from an
     * append. Page 0 blanks the footer, and later pages show its loading text.
     */
    private void loadTopic(int page) {
        mIsLoading = true;
        mCurrentPage = page;

        if (page == 0) {
            mAdapter.notifyInit();
        } else {
            mAdapter.notifyLoading();
        }

        MinappApiRequest.listTopicWithLikeStatus(page, new LoadResponse());
    }

    /**
     * Called at the end of both LoadResponse paths, so every response clears mIsLoading and stops
     * the spinner.
     */
    private void postLoading() {
        mRefreshLayout.setRefreshing(false);
        mIsLoading = false;
    }

    @Override
    public void viewDetail(Topic topic, int position) {
        // Differs from comment only in the final flag. The position comes back in the result as
        // extra_position.
        CommentTopicActivity.startCommentTopicForResult(topic, position, this, false);
    }

    @Override
    public void like(Topic topic, int position) {
        // A likeStatus of 0 sends a like and any other value sends an unlike. On success the row's
        // count changes by 1 or -1. On failure only a toast is shown, if still attached, and the
        // row is unchanged.
        if (topic.likeStatus == 0) {
            MinappApiRequest.postTopicLike(
                    topic.id, topic.likeCountId, new MinappApiRequest.LoadCallback<Integer>() {
                        @Override
                        public void onResponse(Integer data) {
                            if (isAdded()) {
                                ToastUtils.PostToast(requireActivity(), ToastUtils.REQUEST_SUCCESS);
                            }

                            mAdapter.updateLikeCount(position, 1);
                        }

                        @Override
                        public void onError(Throwable error) {
                            if (isAdded()) {
                                ToastUtils.RequestMinApiError(requireActivity(), error);
                            }
                        }
                    }
            );
        } else {
            MinappApiRequest.postTopicUnLike(
                    topic.id, topic.likeCountId,
                    new MinappApiRequest.LoadCallback<Integer>() {
                        @Override
                        public void onResponse(Integer data) {
                            if (isAdded()) {
                                ToastUtils.PostToast(requireActivity(), ToastUtils.REQUEST_SUCCESS);
                            }

                            mAdapter.updateLikeCount(position, -1);
                        }

                        @Override
                        public void onError(Throwable error) {
                            if (isAdded()) {
                                ToastUtils.RequestMinApiError(requireActivity(), error);
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void comment(Topic topic, int position) {
        CommentTopicActivity.startCommentTopicForResult(topic, position, this, true);
    }

    private class LoadResponse implements MinappApiRequest.LoadCallback<List<Topic>> {
        @Override
        public void onResponse(List<Topic> data) {
            // A page-0 response replaces the list and resets the no-more flag, so paging resumes
            // after a refresh or a new post.
            if (mCurrentPage == 0) {
                mAdapter.clearData();

                mIsNoMoreTopic = false;
            }

            // An empty page shows the footer's end text and stops scroll paging until the next
            // page-0 load.
            if (data.size() == 0) {
                mIsNoMoreTopic = true;

                mAdapter.notifyNoMoreData();
            } else {
                mAdapter.addData(data);
            }

            postLoading();
        }

        @Override
        public void onError(Throwable error) {
            // The screen may have been left while the request ran.
            if (isAdded()) {
                ToastUtils.RequestMinApiError(requireActivity(), error);
            }
            // The failed page is asked for again by the next scroll.
            if (mCurrentPage > 0) {
                // If page 2 fails, mCurrentPage drops to 1, so the next scroll asks for page 2
                // again. Page 0 is never decremented.
                mCurrentPage--;
            }

            postLoading();
        }
    }
}
