package com.torrodex.treehole.ui.teacher;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torrodex.treehole.R;
import com.torrodex.treehole.THApplication;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Message;
import com.torrodex.treehole.request.minapp.model.Order;
import com.torrodex.treehole.ui.chat.AnswerActivity;
import com.torrodex.treehole.ui.chat.ChatEngine;
import com.torrodex.treehole.ui.chat.ChatRoomActivity;
import com.torrodex.treehole.utils.GlobalParams;
import com.torrodex.treehole.utils.ToastUtils;
import com.minapp.android.sdk.database.BatchResult;
import com.minapp.android.sdk.database.Record;

import java.util.List;

/**
 * The queue of orders which consists of the requests, booked
 * orders and finished orders.
 */
public class TeacherOrderFragment extends Fragment implements TeacherOrderRecyclerViewAdapter.ActionCallback {

    private static final String ORDER_TAB = "order_tab";

    private  TeacherOrderRecyclerViewAdapter mAdapter;

    public TeacherOrderFragment() {
    }

    /**
     * Tab index: 0 is requests, 1 is booked, 2 is finished.
     */
    private int mOrderTab = 0;

    /**
     * Set in loadOrder (or when scroll paging posts it) and cleared in postLoading or on a failed
     * load. Scroll paging, pull-to-refresh and resume all skip starting a load while it is set.
     */
    private boolean mIsLoading = false;

    /**
     * This is the page last requested (after a failed load, the one before it). LoadResponse reads
     * it to decide whether to replace the list or append to it.
     */
    private int mCurrentPage = 0;

    /**
     * Set when a page comes back empty. It stops scroll paging until a page-0 load resets it.
     */
    private boolean mIsNoMoreOrder = false;

    private SwipeRefreshLayout mRefreshLayout;

    public static TeacherOrderFragment newInstance(int tab) {
        TeacherOrderFragment fragment = new TeacherOrderFragment();
        Bundle args = new Bundle();
        args.putInt(ORDER_TAB, tab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_teacher_order_list, container, false);

        mAdapter = new TeacherOrderRecyclerViewAdapter(this);
        if (getArguments() != null) {
            mOrderTab = getArguments().getInt(ORDER_TAB, 0);
        }

        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.teacher_order_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(mAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (!mIsLoading && !mIsNoMoreOrder) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        int totalItemCount = layoutManager.getItemCount();
                        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                        // Prefetches when the last visible row is within 10 of the end. For
                        // example, with 30 rows, showing row 20 requests the next page.
                        if (lastVisibleItem >= totalItemCount - 10) {
                            // Posted rather than called directly, so the adapter notification in
                            // loadOrder does not run inside RecyclerView's scroll callback. The
                            // flag is set now so that further scroll callbacks before it runs post
                            // no second load.
                            mIsLoading = true;
                            new Handler().post(() -> loadOrder(mCurrentPage + 1));
                        }
                    }
                }
            }
        });

        mRefreshLayout = view.findViewById(R.id.teacher_order_refresh_layout);
        mRefreshLayout.setColorSchemeResources(R.color.lake_green_light);
        mRefreshLayout.setOnRefreshListener(() -> {
            if (!mIsLoading) {
                loadOrder(0);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadOrder(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for request code 253 reloads this tab and marks the finished tab as
        // stale.
        if ((requestCode == GlobalParams.REQUEST_ANSWER) && resultCode == Activity.RESULT_OK) {
            // It is necessary to refresh finished order queue.
            loadOrder(0);
            ChatEngine.getInstance().setIsNeedRefreshFinishOrder(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!mIsLoading) {
            // && binds tighter than ||, so this means (booked tab and booked stale) or (finished
            // tab and finished stale). Tab 0 never reloads here.
            if ((mOrderTab == GlobalParams.ORDER_TAB_BOOK) && ChatEngine.getInstance().isNeedRefreshBookOrder()
                    || (mOrderTab == GlobalParams.ORDER_TAB_FINISH) && ChatEngine.getInstance().isNeedRefreshFinishOrder()) {
                mRefreshLayout.setRefreshing(true);
                loadOrder(0);
            }
        }
    }

    /**
     * Loads one page of orders for the current tab.
     *
     * @param page page index for the order list.
     */
    private void loadOrder(int page) {
        mIsLoading = true;
        // Stored before the request so the response can tell a first page from a later one.
        mCurrentPage = page;

        if (page == 0) {
            mAdapter.notifyInit();
        } else {
            mAdapter.notifyLoading();
        }

        MinappApiRequest.listMyOrderByTab(page, mOrderTab, THApplication.getCurrentUser().getId(), new LoadResponse());
    }

    /**
     * The post loading operations are turning off loading state and
     * resetting the refresh flag of the current tab.
     */
    private void postLoading() {
        mRefreshLayout.setRefreshing(false);
        mIsLoading = false;

        // Clears the stale flag only for the tab just loaded. Tab 0 has no flag.
        if (mOrderTab == GlobalParams.ORDER_TAB_BOOK) {
            ChatEngine.getInstance().setIsNeedRefreshBookOrder(false);
        } else if (mOrderTab == GlobalParams.ORDER_TAB_FINISH) {
            ChatEngine.getInstance().setIsNeedRefreshFinishOrder(false);
        }
    }

    /**
     * Returns true if RECORD_AUDIO is granted, or below API 23 where permissions are granted at
     * install. Otherwise it asks the activity for the permission and returns false, so the room
     * opens only on a later tap.
     */
    private boolean checkOrRequestPermission() {
        String[] perms = {Manifest.permission.RECORD_AUDIO};
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(requireActivity(),
                    Manifest.permission.RECORD_AUDIO);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requireActivity().requestPermissions(perms, 200);
                return false;
            }
        }
        return true;
    }

    @Override
    public void accept(Order order) {
        // The order is removed and the booked tab flagged only after the server confirms. A failed
        // follow-up message is ignored.
        MinappApiRequest.updateOrderStatus(GlobalParams.ORDER_STATUS_ACCEPTED, order.id, new MinappApiRequest.LoadCallback<BatchResult>() {
            @Override
            public void onResponse(BatchResult response) {
                // Once request accepted, the order could be removed from current list.
                mAdapter.removeData(order);
                ChatEngine.getInstance().setIsNeedRefreshBookOrder(true);

                MinappApiRequest.postMessage(new Message(order, GlobalParams.MSG_TYPE_ORDER_ACCEPT), new MinappApiRequest.LoadCallback<Record>() {
                    @Override
                    public void onResponse(Record response) {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });

                // The booked time is added only once the order is accepted.
                if (order.orderType == GlobalParams.ORDER_TYPE_CHAT) {
                    MinappApiRequest.postTeacherAddBookedTime(order.teacherInfoId, order.bookingDatetime, order.bookingDuration, new MinappApiRequest.LoadCallback<Integer>() {
                        @Override
                        public void onResponse(Integer response) {
                        }

                        @Override
                        public void onError(Throwable e) {
                            ToastUtils.RequestMinApiError(THApplication.getInstance(), e);
                        }

                    });
                }
            }

            @Override
            public void onError(Throwable e) {
                // The application context lets the toast show even if the fragment has been
                // detached.
                ToastUtils.RequestMinApiError(THApplication.getInstance(), e);
            }
        });
    }

    @Override
    public void reject(Order order) {
        MinappApiRequest.updateOrderStatus(GlobalParams.ORDER_STATUS_REFUND, order.id, new MinappApiRequest.LoadCallback<BatchResult>() {
            @Override
            public void onResponse(BatchResult response) {
                // Once request rejected, the order could be removed from current list.
                mAdapter.removeData(order);
                ChatEngine.getInstance().setIsNeedRefreshFinishOrder(true);
                MinappApiRequest.postMessage(new Message(order, GlobalParams.MSG_TYPE_ORDER_REJECT), new MinappApiRequest.LoadCallback<Record>() {
                    @Override
                    public void onResponse(Record response) {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                ToastUtils.RequestMinApiError(THApplication.getInstance(), e);
            }
        });
    }

    @Override
    public void openRoom(Order order) {
        if (checkOrRequestPermission()) {
            ChatRoomActivity.openRoom(requireActivity(), order);
        }
    }

    @Override
    public void returnRoom(Order order) {
        if (checkOrRequestPermission()) {
            ChatRoomActivity.openRoom(requireActivity(), order);
        }
    }

    @Override
    public void answerQuestion(Order order) {
        AnswerActivity.startAnswerForResult(this, order);
    }


    /**
     * The callback after loading from the order list.
     */
    private class LoadResponse implements MinappApiRequest.LoadCallback<List<Order>> {
        @Override
        public void onResponse(List<Order> response) {

            // Page 0 replaces the list and re-enables paging.
            if (mCurrentPage == 0) {
                mAdapter.clearData();
                mIsNoMoreOrder = false;
            }

            // Only an empty page ends paging, so the end is known after one extra request that
            // returns nothing.
            if (response.size() == 0) {
                mIsNoMoreOrder = true;
                mAdapter.notifyNoMoreData();
            } else {
                mAdapter.addData(response);
            }

            postLoading();
        }

        @Override
        public void onError(Throwable e) {
            // The spinner and the flag are cleared as after a response, but the tab's stale flag
            // stays, and the failed page is asked for again on the next scroll.
            mRefreshLayout.setRefreshing(false);
            mIsLoading = false;
            if (mCurrentPage > 0) mCurrentPage--;
            ToastUtils.RequestMinApiError(THApplication.getInstance(), e);
        }
    }
}
