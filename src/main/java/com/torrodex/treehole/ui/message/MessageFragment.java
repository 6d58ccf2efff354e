package com.torrodex.treehole.ui.message;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Message;
import com.torrodex.treehole.utils.ToastUtils;

import java.util.List;

/**
 * Message list with pull-to-refresh and paging as the user scrolls. Page 0 replaces the list, and
 * later pages append to it. The empty image and text show only after a load leaves the adapter
 * with no messages.
 */
public class MessageFragment extends Fragment {
    private MessageRecyclerViewAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    private ImageView mEmptyIv;
    private TextView mEmptyTv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);

        mAdapter = new MessageRecyclerViewAdapter();
        RecyclerView recyclerView = view.findViewById(R.id.message_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        recyclerView.setAdapter(mAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Skip while a request is in flight or after an empty page has marked the end.
                // This keeps scroll events from requesting pages again.
                if (!mIsLoading && !mIsNoMoreMessage) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        int totalItemCount = layoutManager.getItemCount();
                        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                        // Prefetch once the last visible row is within 10 of the end. For example,
                        // with 24 messages plus the footer (25 items), reaching position 15
                        // triggers the next page.
                        if (lastVisibleItem >= totalItemCount - 10) {
                            // Posted rather than called directly because loadMessage notifies the
                            // adapter, which RecyclerView does not allow while it is dispatching
                            // scroll callbacks. mIsLoading is set now, so the scroll callbacks
                            // before the posted task runs don't post another load.
                            mIsLoading = true;
                            new Handler().post(() -> loadMessage(mCurrentPage + 1));
                        }
                    }
                }
            }
        });

        mRefreshLayout = view.findViewById(R.id.message_refresh_layout);
        mRefreshLayout.setColorSchemeResources(R.color.lake_green_light);
        mRefreshLayout.setOnRefreshListener(() -> {
            // A pull during a load starts nothing. The spinner stops when the current load's
            // postLoading runs.
            if (!mIsLoading) {
                loadMessage(0);
            }
        });

        mEmptyIv = view.findViewById(R.id.message_empty_iv);
        mEmptyIv.setVisibility(View.INVISIBLE);
        mEmptyTv = view.findViewById(R.id.message_empty_tv);
        mEmptyTv.setVisibility(View.INVISIBLE);

        return view;
    }

    /**
     * mCurrentPage is the page most recently requested, not the last one received; a failed later
     * page steps it back, so the next scroll asks for the failed page again. The response callback
     * reads it to decide whether to clear the list.
     */
    private boolean mIsLoading = false;
    private int mCurrentPage = 0;
    private boolean mIsNoMoreMessage = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First load runs once the views from onCreateView exist, since loadMessage uses mAdapter.
        loadMessage(0);
    }

    /**
     * Sets the loading flag and page before the request. The footer shows nothing for page 0,
     * where the refresh spinner covers it, and "loading" for later pages.
     */
    private void loadMessage(int page) {
        mIsLoading = true;
        mCurrentPage = page;

        if (page == 0) {
            mAdapter.notifyInit();
        } else {
            mAdapter.notifyLoading();
        }

        MinappApiRequest.listMessage(page, new LoadResponse());
    }

    /**
     * Runs after every response, success or error, so the loading flag always clears and the
     * refresh spinner always stops.
     */
    private void postLoading() {
        mRefreshLayout.setRefreshing(false);
        mIsLoading = false;

        if (mAdapter.isEmpty()) {
            mEmptyIv.setVisibility(View.VISIBLE);
            mEmptyTv.setVisibility(View.VISIBLE);
        } else {
            mEmptyIv.setVisibility(View.INVISIBLE);
            mEmptyTv.setVisibility(View.INVISIBLE);
        }
    }

    private class LoadResponse implements MinappApiRequest.LoadCallback<List<Message>> {
        @Override
        public void onResponse(List<Message> messages) {
            // Cleared only when the data arrives, so the old list stays visible during a refresh.
            // Resetting the end flag lets scrolling fetch more again.
            if (mCurrentPage == 0) {
                mAdapter.clearData();
                mIsNoMoreMessage = false;
            }

            // An empty page is the only end-of-data signal. It stops the scroll listener from
            // requesting further pages.
            if (messages.size() == 0) {
                mIsNoMoreMessage = true;
                mAdapter.notifyNoMoreData();
            } else {
                mAdapter.addData(messages);
            }

            postLoading();
        }

        @Override
        public void onError(Throwable error) {
            // The list and footer state are left as they were. Only the flags, the page and the
            // empty views are updated. The screen may have been left while the request ran.
            if (isAdded()) {
                ToastUtils.RequestMinApiError(requireActivity(), error);
            }
            if (mCurrentPage > 0) {
                mCurrentPage--;
            }
            postLoading();
        }
    }
}
