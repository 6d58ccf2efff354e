/*
 * Shows a paged, pull-to-refresh list of teachers and lets the user open, book, follow or unfollow
 * each one. onCreateView wires the RecyclerView, its adapter and the swipe layout.
 * onActivityCreated then requests page 0, and scrolling near the end requests the next page. Every
 * request goes through loadTeacher, which records the page and raises mIsLoading, and ends in
 * LoadResponse, which fills the adapter and calls postLoading to clear the flag. Follow changes
 * made in a row or reported back by the detail screen are applied to the adapter by position,
 * without reloading the list.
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
import com.torrodex.treehole.request.minapp.model.Teacher;
import com.torrodex.treehole.utils.ToastUtils;

import java.util.List;

public class TeacherFragment extends Fragment implements TeacherRecyclerViewAdapter.OnClickTeacher {
    /**
     * Stops list requests from overlapping. It is set when a load starts or is posted, and only
     * postLoading clears it. Both scroll paging and swipe refresh check it first.
     */
    private boolean mIsLoading = false;
    /**
     * Page number of the most recent list request. LoadResponse reads it to tell a refresh (0)
     * from an appended page.
     */
    private int mCurrentPage = 0;
    /**
     * Set when a page comes back empty, which stops scroll paging until a page-0 response resets
     * it.
     */
    private boolean mIsNoMoreTeacher = false;

    // View资源
    private SwipeRefreshLayout mRefreshLayout;
    private TeacherRecyclerViewAdapter mAdapter;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_teacher_list, container, false);

        mAdapter = new TeacherRecyclerViewAdapter(this);

        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.teacher_list);

        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(
                    @NonNull RecyclerView recyclerView,
                    int dx,
                    int dy
            ) {
                if (mIsLoading || mIsNoMoreTeacher) {
                    return;
                }

                // The cast holds because the list is given a LinearLayoutManager when the view is
                // created.
                LinearLayoutManager layoutManager =
                        (LinearLayoutManager) recyclerView.getLayoutManager();

                if (layoutManager == null) {
                    return;
                }

                // totalItem includes the footer row. With 30 teachers plus the footer (31 items),
                // the next page is requested once the last visible position reaches 21, which is
                // ten rows before the end.
                int totalItem = layoutManager.getItemCount();
                int lastItem = layoutManager.findLastVisibleItemPosition();

                // 在最后一个前预加载数据
                if (lastItem < totalItem - 10) {
                    return;
                }

                // Posted rather than called directly because loadTeacher notifies the adapter,
                // which RecyclerView rejects from inside a scroll callback. mIsLoading is set now,
                // so the scroll events before the posted load runs don't post another one.
                mIsLoading = true;
                // mCurrentPage is read when the posted task runs, not when it is posted.
                new Handler().post(() -> loadTeacher(mCurrentPage + 1));
            }
        });

        mRefreshLayout = view.findViewById(R.id.teacher_refresh_layout);
        mRefreshLayout.setColorSchemeResources(R.color.lake_green_light);
        // A swipe during a running load starts nothing, but that load's postLoading still stops
        // the spinner.
        mRefreshLayout.setOnRefreshListener(() -> {
            if (!mIsLoading) {
                loadTeacher(0);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onActivityCreated runs after onCreateView, so the adapter and refresh layout exist
        // before the first request.
        loadTeacher(0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100: result of the teacher detail page
        if (requestCode != TeacherDetailActivity.REQUEST_DETAIL ||
                resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        // Both extras default to -1, so a result without a position is ignored and a result
        // without a status changes nothing.
        int position = data.getIntExtra("extra_position", -1);
        int followStatus = data.getIntExtra("follow_status", -1);

        if (position < 0) {
            return;
        }

        // Only statuses 1 and 0 adjust the row, each by one follower and only locally; any other
        // value leaves the row as it is.
        if (followStatus == 1) {
            mAdapter.increaseTeacherFollowCount(position);
        } else if (followStatus == 0) {
            mAdapter.decreaseTeacherFollowCount(position);
        }
    }

    @Override
    public void viewDetail(Teacher teacher, int position) {
        // The row's bound position goes to the detail screen and comes back in its result as
        // extra_position.
        TeacherDetailActivity.startTeacherDetailForResult(this, teacher, position);
    }

    @Override
    public void bookTeacher(Teacher teacher) {
        // Passes the host activity rather than this fragment, unlike viewDetail.
        TeacherBookActivity.startTeacherBookForResult(requireActivity(), teacher);
    }

    @Override
    public void followTeacher(Teacher teacher, int position) {
        // A followStatus of 0 sends a follow and any other value sends an unfollow. On success the
        // row's count and status are adjusted by position. On failure only a toast is shown, if
        // still attached, and the row is unchanged.
        if (teacher.followStatus == 0) {
            MinappApiRequest.postTeacherFollow(
                    teacher.id, teacher._id, teacher.followCountId,
                    new MinappApiRequest.LoadCallback<Integer>() {
                        @Override
                        public void onResponse(Integer data) {
                            if (isAdded()) {
                                ToastUtils.PostToast(requireActivity(), ToastUtils.REQUEST_SUCCESS);
                            }

                            // The adapter changes the same Teacher object this row holds, so a
                            // second tap on the button sees followStatus 1 and sends an unfollow.
                            mAdapter.increaseTeacherFollowCount(position);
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
            MinappApiRequest.postTeacherUnFollow(
                    teacher.id, teacher.followCountId,
                    new MinappApiRequest.LoadCallback<Integer>() {
                        @Override
                        public void onResponse(Integer data) {
                            if (isAdded()) {
                                ToastUtils.PostToast(requireActivity(), ToastUtils.REQUEST_SUCCESS);
                            }

                            mAdapter.decreaseTeacherFollowCount(position);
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

    /**
     * The page is recorded before the request so that LoadResponse, which reads mCurrentPage,
     * knows whether to replace or append. Page 0 blanks the footer, and later pages show its
     * loading text.
     */
    private void loadTeacher(int page) {
        mIsLoading = true;
        mCurrentPage = page;

        if (page == 0) {
            mAdapter.notifyInit();
        } else {
            mAdapter.notifyLoading();
        }

        MinappApiRequest.listTeacherWithFollowStatus(page, new LoadResponse());
    }

    /**
     * Called at the end of both LoadResponse paths, so every response clears mIsLoading and stops
     * the spinner.
     */
    private void postLoading() {
        mRefreshLayout.setRefreshing(false);
        mIsLoading = false;
    }

    /**
     * Handles one list response. The first load, refresh and paging share it, since all three go
     * through loadTeacher.
     */
    private class LoadResponse implements MinappApiRequest.LoadCallback<List<Teacher>> {
        @Override
        public void onResponse(List<Teacher> data) {
            // A page-0 response replaces the list. Old rows are dropped and the no-more flag is
            // reset, so paging works again after a refresh.
            if (mCurrentPage == 0) {
                mAdapter.clearData();

                mIsNoMoreTeacher = false;
            }

            // An empty page marks the end: the footer shows its end text and scroll paging stops.
            // An empty page-0 response therefore leaves only the footer.
            if (data.size() == 0) {
                mIsNoMoreTeacher = true;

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
                // If page 3 fails, mCurrentPage drops to 2, so the next trigger asks for page 3
                // again. A failed page 0 stays at 0.
                mCurrentPage--;
            }

            postLoading();
        }
    }
}
