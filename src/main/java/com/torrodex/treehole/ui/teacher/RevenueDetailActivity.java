/*
 * Shows the user's earning orders as a paged list with pull-to-refresh and load-on-scroll.
 * loadOrder records the requested page and the loading flag, switches the adapter footer and asks
 * the server. LoadResponse then clears the list (page 0) or appends to it, and resets the flags.
 * mIsLoading and mIsNoMoreOrder stop the scroll listener from asking again while a request is open
 * or after an empty page.
 */
package com.torrodex.treehole.ui.teacher;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.utils.ToastUtils;

import java.util.List;

public class RevenueDetailActivity extends AppCompatActivity {

    private SwipeRefreshLayout mRefreshLayout;
    private RevenueDetailRecyclerViewAdapter mAdapter;
    private boolean mIsLoading = false;
    private int mCurrentPage = 0;
    private boolean mIsNoMoreOrder = false;

    public static void startRevenueDetail(Context context) {
        context.startActivity(new Intent(context, RevenueDetailActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revenue_detail);

        // The adapter must exist before initView attaches it and before loadOrder(0) updates its
        // footer.
        mAdapter = new RevenueDetailRecyclerViewAdapter();
        initView();
        loadOrder(0);
    }

    private void initView() {
        findViewById(R.id.back_btn).setOnClickListener(view -> {
            Tracker.onClick(view);
            onBackPressed();
        });
        RecyclerView listView = findViewById(R.id.revenue_detail_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(mAdapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView,
                                   int dx, int dy) {
                if (mIsLoading || mIsNoMoreOrder) {
                    return;
                }
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager == null) {
                    return;
                }

                int totalItemCount = layoutManager.getItemCount();
                int lastItemPosition = layoutManager.findLastVisibleItemPosition();
                // totalItemCount includes the footer row. With 20 orders it is 21, so the
                // threshold is 11 and the next page is requested once position 11 or later is
                // visible.
                int loadThresholdPosition = totalItemCount - 10;

                // Load the next page when fewer than 10 items remain below the viewport
                if (lastItemPosition >= loadThresholdPosition) {
                    // Posting runs the load after the scroll callback returns, since loadOrder
                    // notifies the adapter and RecyclerView does not accept adapter changes during
                    // a scroll callback.
                    new Handler().post(() -> {
                        loadOrder(mCurrentPage + 1);
                    });
                }
            }
        });

        mRefreshLayout = findViewById(R.id.revenue_detail_refresh_layout);
        mRefreshLayout.setColorSchemeResources(R.color.lake_green_light);
        // A swipe during an open request is ignored. Otherwise the swipe reloads from page 0,
        // which clears the list when the answer arrives.
        mRefreshLayout.setOnRefreshListener(() -> {
            if (mIsLoading) {
                return;
            }
            loadOrder(0);
        });
    }

    private void loadOrder(int page) {
        mIsLoading = true;
        // mCurrentPage is set before the request so that LoadResponse can tell a first page from
        // an appended one.
        mCurrentPage = page;
        if (mCurrentPage == 0) {
            mAdapter.notifyInit();
        } else {
            mAdapter.notifyLoading();
        }

        MinappApiRequest.listMyEarnOrder(page, new LoadResponse());
    }

    private void postLoading() {
        mRefreshLayout.setRefreshing(false);
        mIsLoading = false;
    }

    private class LoadResponse implements MinappApiRequest.LoadCallback<List<Order>> {

        @Override
        public void onResponse(List<Order> orders) {
            if (mCurrentPage == 0) {
                mAdapter.clearData();
                // A fresh first page turns scroll loading back on after an earlier empty page had
                // stopped it.
                mIsNoMoreOrder = false;
            }
            // An empty page marks the end: the scroll listener stops requesting and the footer
            // shows the end text.
            if (orders.size() == 0) {
                mIsNoMoreOrder = true;
                mAdapter.notifyNoMoreData();
            } else {
                mAdapter.addData(orders);
            }
            postLoading();
        }

        @Override
        public void onError(Throwable t) {
            ToastUtils.RequestMinApiError(RevenueDetailActivity.this, t);
            postLoading();
        }
    }
}
