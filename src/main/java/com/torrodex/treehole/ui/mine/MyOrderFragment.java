/*
 * Lists one tab's orders page by page, taking the tab number from the fragment arguments. The
 * first page loads once the activity is created, and later pages load when scrolling nears the
 * end. Page 0 reloads on pull-to-refresh, after a successful comment result, and on resume when
 * ChatEngine marks this tab for refresh. mIsLoading keeps requests to one at a time, and a
 * successful reply clears this tab's ChatEngine mark. Row actions open a chat room once recording
 * is allowed, the comment screen, or the answer screen.
 */
package com.torrodex.treehole.ui.mine;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrodex.treehole.R;
import com.torrodex.treehole.THApplication;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.ui.chat.AnswerActivity;
import com.torrodex.treehole.ui.chat.ChatEngine;
import com.torrodex.treehole.ui.chat.ChatRoomActivity;
import com.torrodex.treehole.utils.GlobalParams;
import com.torrodex.treehole.utils.ToastUtils;

import java.util.List;

public class MyOrderFragment extends Fragment implements MyOrderRecyclerViewAdapter.ActionCallback {
    private static final String ORDER_TAB = "order_tab";
    private MyOrderRecyclerViewAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Tab index passed to listMyOrderByTab. It is compared with GlobalParams.ORDER_TAB_BOOK and
     * ORDER_TAB_FINISH to choose which refresh mark applies.
     */
    private int mOrderTab = 0;
    // 防误触锁
    private boolean mIsLoading = false;
    // 目前加载到的页数
    private int mCurrentPage = 0;
    // 是否没有更多的订单
    private boolean mIsNoMoreOrder = false;

    /**
     * The tab is stored in the arguments Bundle, which the framework keeps when it re-creates the
     * fragment.
     */
    public static MyOrderFragment newInstance(int orderTab) {
        MyOrderFragment fragment = new MyOrderFragment();
        Bundle args = new Bundle();
        args.putInt(ORDER_TAB, orderTab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_order_list, container, false);
        // A new adapter is made with each view, and this fragment receives its row actions.
        mAdapter = new MyOrderRecyclerViewAdapter(this);

        // get order tab
        if (getArguments() != null) {
            // Without arguments the tab stays 0.
            mOrderTab = getArguments().getInt(ORDER_TAB, 0);
        }

        // setup view from here
        RecyclerView orderList = view.findViewById(R.id.my_order_list);
        orderList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        orderList.setAdapter(mAdapter);
        orderList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!mIsLoading && !mIsNoMoreOrder) {
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (manager != null) {
                        int lastVisibleItemPosition = manager.findLastVisibleItemPosition();
                        int itemCount = manager.getItemCount();
                        // Requests the next page once the last visible row, partly shown or not,
                        // is within 10 of the end. With 30 rows loaded, that happens at position
                        // 20. The call is posted so the adapter change happens outside this scroll
                        // callback; the lock is set now so that further scroll callbacks before it
                        // runs post no second load.
                        if (lastVisibleItemPosition >= itemCount - 10) {
                            mIsLoading = true;
                            new Handler().post(() -> loadOrder(mCurrentPage + 1));
                        }
                    }
                }
            }
        });
        mRefreshLayout = view.findViewById(R.id.my_order_refresh_layout);
        mRefreshLayout.setColorSchemeResources(R.color.lake_green_light);
        // A pull while a load is running starts nothing; that load's postLoading or onError hides
        // the spinner.
        mRefreshLayout.setOnRefreshListener(() -> {
            // 先进行防误触判断
            if (!mIsLoading) {
                loadOrder(0);
            }
        });
        return view;
    }

    /**
     * Runs after onCreateView, so the adapter and refresh layout exist when the first load starts.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 首次加载
        loadOrder(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful comment result reloads the list, starting again from page 0.
        if (requestCode == GlobalParams.REQUEST_COMMENT_ORDER) {
            if (resultCode == Activity.RESULT_OK) {
                // 评价成功后刷新列表
                loadOrder(0);
            }
        }
    }

    /**
     * Java binds && tighter than ||, so the test reads: not loading, and either the book tab with
     * its mark set or the finish tab with its mark set. Take the book tab with its mark set and
     * nothing loading: the spinner is shown here because no pull started it, then page 0 reloads.
     * Other tabs never refresh here.
     */
    @Override
    public void onResume() {
        super.onResume();

        // 检查是否需要刷新订单
        if (!mIsLoading
                && (mOrderTab == GlobalParams.ORDER_TAB_BOOK && ChatEngine.getInstance().isNeedRefreshBookOrder()
                || (mOrderTab == GlobalParams.ORDER_TAB_FINISH && ChatEngine.getInstance().isNeedRefreshFinishOrder()))) {
            mRefreshLayout.setRefreshing(true);
            loadOrder(0);
        }
    }

    /**
     * Sets the lock itself because the first load, refresh, resume and comment results call here
     * directly. The page is stored before the request so LoadResponse can tell a reload from an
     * append.
     */
    private void loadOrder(int page) {
        mIsLoading = true;
        mCurrentPage = page;
        if (page == 0) { // first page
            mAdapter.notifyInit();
        } else {
            mAdapter.notifyLoading();
        }
        MinappApiRequest.listMyOrderByTab(page, mOrderTab, new LoadResponse());
    }

    /**
     * Called only after a successful reply. A failed request leaves the tab's mark set, so the
     * next onResume tries again.
     */
    private void postLoading() {
        mRefreshLayout.setRefreshing(false);
        mIsLoading = false;
        // 清除当前标签页的待刷新标记
        if (mOrderTab == GlobalParams.ORDER_TAB_BOOK) {
            ChatEngine.getInstance().setIsNeedRefreshBookOrder(false);
        } else if (mOrderTab == GlobalParams.ORDER_TAB_FINISH) {
            ChatEngine.getInstance().setIsNeedRefreshFinishOrder(false);
        }
    }

    /**
     * Returns true when recording may start now: below Android M, where permissions are granted at
     * install, or when already granted. Otherwise it asks through the activity with request code
     * 200, so the answer reaches the activity, and returns false, so joinRoom opens nothing on
     * this tap.
     */
    private boolean checkOrRequestPermission() {
        // 声明需要处理的权限
        String recordAudio = Manifest.permission.RECORD_AUDIO;
        // 权限列表
        String[] requestPermissions = {recordAudio};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(requireActivity(), recordAudio) != PackageManager.PERMISSION_GRANTED) {
                requireActivity().requestPermissions(requestPermissions, 200);
                return false;
            }
        }
        return true;
    }

    @Override
    public void joinRoom(Order order) {
        // 需要检查录音权限
        if (checkOrRequestPermission()) {
            ChatRoomActivity.openRoom(requireActivity(), order);
        }
    }

    @Override
    public void comment(Order order) {
        CommentOrderActivity.startCommentOrderForResult(this, order);
    }

    @Override
    public void viewAnswer(Order order) {
        AnswerActivity.viewAnswerForResult(this, order);
    }

    private class LoadResponse implements MinappApiRequest.LoadCallback<List<Order>> {
        @Override
        public void onResponse(List<Order> response) {
            // The old rows go only when the page-0 reply arrives, and paging is turned back on at
            // the same time.
            if (mCurrentPage == 0) {
                mAdapter.clearData();
                mIsNoMoreOrder = false;
            }
            if (response.size() == 0) {
                // 无更多，不进行页加1
                mIsNoMoreOrder = true;
                mAdapter.notifyNoMoreData();
            } else {
                mAdapter.addData(response);
            }
            postLoading();
        }

        @Override
        public void onError(Throwable t) {
            // The spinner and the lock are cleared as after a response, but this tab stays marked
            // for refresh, and the failed page is asked for again on the next scroll.
            mRefreshLayout.setRefreshing(false);
            mIsLoading = false;
            if (mCurrentPage > 0) mCurrentPage--;
            ToastUtils.RequestMinApiError(THApplication.getInstance(), t);
        }
    }
}
