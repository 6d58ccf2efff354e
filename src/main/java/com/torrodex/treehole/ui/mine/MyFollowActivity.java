/*
 * Shows the user's followed teachers as a paged list. onCreate builds the views and requests page
 * 0. Scrolling near the end requests the next page, and pull-to-refresh requests page 0 again. The
 * scroll and refresh listeners, loadTeacher and LoadResponse all share mIsLoading, mCurrentPage
 * and mIsNoMoreTeacher, so only one page request runs at a time and a page-0 reply replaces the
 * list. Follow taps and results from the detail screen change the follow count of the row at the
 * given position.
 */
package com.torrodex.treehole.ui.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Teacher;
import com.torrodex.treehole.ui.home.TeacherBookActivity;
import com.torrodex.treehole.ui.home.TeacherDetailActivity;
import com.torrodex.treehole.ui.home.TeacherRecyclerViewAdapter;
import com.torrodex.treehole.utils.ToastUtils;

import java.util.List;

public class MyFollowActivity extends AppCompatActivity implements TeacherRecyclerViewAdapter.OnClickTeacher {
    private TeacherRecyclerViewAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Set when a page request starts and cleared only in postLoading, so scrolling and refreshing
     * start nothing while a request is outstanding.
     */
    private boolean mIsLoading = false;
    /**
     * Page of the latest request, set before it is sent. LoadResponse reads it when the reply
     * arrives, and onError steps it back.
     */
    private int mCurrentPage = 0;
    /**
     * Set by an empty page and cleared only by a page-0 reply, so scroll loading stays off until
     * the list is reloaded from the start.
     */
    private boolean mIsNoMoreTeacher = false;

    public static void startMyFollow(Context from) {
        Intent intent = new Intent(from, MyFollowActivity.class);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_follow);
        bindUi();
        // load teacher
        loadTeacher(0);
    }

    /**
     * Acts only on a RESULT_OK reply to the detail request that carries data. A missing position
     * reads as -1 and is ignored. follow_status 1 raises that row's count and 0 lowers it; any
     * other value, including the -1 default, leaves the list alone. For example, position 4 with
     * status 0 lowers row 4's count.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TeacherDetailActivity.REQUEST_DETAIL) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    int position = data.getIntExtra("extra_position", -1);
                    int newFollowStatus = data.getIntExtra("follow_status", -1);
                    if (position >= 0) {
                        if (newFollowStatus == 1) {
                            mAdapter.increaseTeacherFollowCount(position);
                        } else if (newFollowStatus == 0) {
                            mAdapter.decreaseTeacherFollowCount(position);
                        }
                    }
                }
            }
        }
    }

    private void bindUi() {
        mAdapter = new TeacherRecyclerViewAdapter(this);
        TextView backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(view -> {
            Tracker.onClick(view);
            onBackPressed();
        });
        RecyclerView teacherList = findViewById(R.id.my_follow_list);
        teacherList.setLayoutManager(new LinearLayoutManager(this));
        teacherList.setAdapter(mAdapter);
        teacherList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!mIsLoading && !mIsNoMoreTeacher) {
                    LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (manager != null) {
                        int lastVisibleItemPosition = manager.findLastVisibleItemPosition();
                        int itemCount = manager.getItemCount();
                        // Fires once the last visible row is within 10 of the end: with 25 rows
                        // loaded, at position 15 or later. With fewer than 10 rows the bound is
                        // negative, so any scroll fires while paging is on.
                        if (lastVisibleItemPosition >= itemCount - 10) {
                            // Posted so that loadTeacher's adapter notification runs after this
                            // scroll callback returns, not inside it. The lock is set now so that
                            // further scroll callbacks before it runs post no second load.
                            mIsLoading = true;
                            new Handler().post(() -> loadTeacher(mCurrentPage + 1));
                        }
                    }
                }
            }
        });
        mRefreshLayout = findViewById(R.id.my_follow_list_refresh);
        mRefreshLayout.setColorSchemeResources(R.color.lake_green_light);
        // A refresh during a running load starts nothing; that load's postLoading clears the
        // spinner the pull showed.
        mRefreshLayout.setOnRefreshListener(() -> {
            if (!mIsLoading) {
                loadTeacher(0);
            }
        });
    }

    /**
     * The position goes to the detail screen so that its result can name the row to update in
     * onActivityResult.
     */
    @Override
    public void viewDetail(Teacher teacher, int position) {
        TeacherDetailActivity.startTeacherDetailForResult(this, teacher, position);
    }

    @Override
    public void bookTeacher(Teacher teacher) {
        TeacherBookActivity.startTeacherBookForResult(this, teacher);
    }

    /**
     * followStatus 0 sends a follow request and any other value sends an unfollow. The row's count
     * changes only after the server succeeds; on error only a message is shown.
     */
    @Override
    public void followTeacher(Teacher teacher, int position) {
        if (teacher.followStatus == 0) {
            MinappApiRequest.postTeacherFollow(
                    teacher.id,
                    teacher._id,
                    teacher.followCountId , new MinappApiRequest.LoadCallback<Integer>() {
                @Override
                public void onResponse(Integer response) {
                    ToastUtils.PostToast(MyFollowActivity.this, ToastUtils.REQUEST_SUCCESS);
                    mAdapter.increaseTeacherFollowCount(position);
                }

                @Override
                public void onError(Throwable t) {
                    ToastUtils.RequestMinApiError(MyFollowActivity.this, t);
                }
            });
        } else {
            MinappApiRequest.postTeacherUnFollow(
                    teacher.id,
                    teacher.followCountId , new MinappApiRequest.LoadCallback<Integer>() {
                @Override
                public void onResponse(Integer response) {
                    ToastUtils.PostToast(MyFollowActivity.this, ToastUtils.REQUEST_SUCCESS);
                    mAdapter.decreaseTeacherFollowCount(position);
                }

                @Override
                public void onError(Throwable t) {
                    ToastUtils.RequestMinApiError(MyFollowActivity.this, t);
                }
            });
        }
    }

    /**
     * Sets the lock itself because onCreate and refresh call here directly. The page is stored
     * before the request so LoadResponse can tell a reload from an append.
     */
    private void loadTeacher(int page) {
        mIsLoading = true;
        mCurrentPage = page;
        if (page == 0) {
            mAdapter.notifyInit();
        } else {
            mAdapter.notifyLoading();
        }
        MinappApiRequest.listMyFollowTeacher(page, new LoadResponse());
    }

    /**
     * Clears both the spinner and the load lock, after a response or a failure.
     */
    private void postLoading() {
        mRefreshLayout.setRefreshing(false);
        mIsLoading = false;
    }

    private class LoadResponse implements MinappApiRequest.LoadCallback<List<Teacher>> {
        @Override
        public void onResponse(List<Teacher> response) {
            // Old rows are cleared only when the page-0 reply arrives, so the previous list stays
            // on screen during a refresh.
            if (mCurrentPage == 0) {
                mAdapter.clearData();
                mIsNoMoreTeacher = false;
            }
            if (response.size() == 0) {
                // 无更多，不进行页加1
                mIsNoMoreTeacher = true;
                mAdapter.notifyNoMoreData();
            } else {
                mAdapter.addData(response);
            }
            postLoading();
        }

        @Override
        public void onError(Throwable t) {
            ToastUtils.RequestMinApiError(MyFollowActivity.this, t);
            // The failed page is asked for again on the next scroll.
            if (mCurrentPage > 0) mCurrentPage--;
            // Releasing the lock lets the next scroll retry. If page 3 fails, mCurrentPage drops
            // to 2 and the next near-end scroll posts loadTeacher(3). A failed page 0 stays at 0.
            postLoading();
        }
    }
}
