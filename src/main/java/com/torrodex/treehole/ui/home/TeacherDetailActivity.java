/*
 * Shows one teacher's profile, a paged list of that teacher's comments and a follow toggle, and
 * reports follow changes back to the screen that opened it. The caller passes a Teacher and its
 * list position through startTeacherDetailForResult. onCreate builds the screen at once when the
 * passed teacher is already expanded, and otherwise fetches the full record first. initView fills
 * the header and the ask and book buttons, bindUi wires up the comment list, pull-to-refresh and
 * the follow button, and loadComment(0) then fetches the first page. mIsLoading, mCurrentPage and
 * mIsNoMoreComment are shared by the scroll listener, the refresh listener and LoadResponse, so
 * that neither gesture starts a request while another is pending.
 */
package com.torrodex.treehole.ui.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.MinappApiRequest;
import com.torrodex.treehole.request.minapp.model.Teacher;
import com.torrodex.treehole.request.minapp.model.TeacherComment;
import com.torrodex.treehole.utils.GlobalParams;
import com.torrodex.treehole.utils.ToastUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class TeacherDetailActivity extends AppCompatActivity {

    /**
     * Created in bindUi; loadComment and LoadResponse use it afterwards, so bindUi must run first.
     */
    private TeacherCommentRecyclerViewAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Set when a page request starts and cleared in postLoading once it succeeds or fails.
     */
    private boolean mIsLoading = false;
    /**
     * Page of the latest request; LoadResponse reads it to decide whether to replace the list
     * (page 0) or append to it.
     */
    private int mCurrentPage = 0;
    /**
     * Becomes true after an empty page and stops scroll paging until a page-0 response resets it.
     */
    private boolean mIsNoMoreComment = false;

    /**
     * Starts as the Teacher passed in the intent; when that one is not expanded, the fetched
     * record replaces it.
     */
    Teacher mTeacher = null;

    TextView mFansCount = null;
    /**
     * Request code used by both launchers, so callers can match the result in their
     * onActivityResult.
     */
    public final static int REQUEST_DETAIL = 100;
    private final static String EXTRA_TEACHER = "extra_teacher";
    public final static String EXTRA_POSITION = "extra_position";
    public final static String EXTRA_FOLLOW_STATUS = "follow_status";
    /**
     * The caller's list position, sent back unchanged in each result intent; -1 when the intent
     * has none.
     */
    int mPosition = -1;
    /**
     * Follow count when the screen opened, compared with the shown count to decide what
     * EXTRA_FOLLOW_STATUS reports.
     */
    int mOriginalFollowCount = 0;
    ImageView mFollowBtn;

    /**
     * The fragment variant delivers the result to the fragment's own onActivityResult instead of
     * its activity's.
     */
    public static void startTeacherDetailForResult(Fragment fragment, Teacher teacher, int position) {
        Intent intent = new Intent(fragment.requireContext(), TeacherDetailActivity.class);
        intent.putExtra(EXTRA_TEACHER, teacher);
        intent.putExtra(EXTRA_POSITION, position);
        fragment.startActivityForResult(intent, REQUEST_DETAIL);
    }

    public static void startTeacherDetailForResult(Activity activity, Teacher teacher, int position) {
        Intent intent = new Intent(activity, TeacherDetailActivity.class);
        intent.putExtra(EXTRA_TEACHER, teacher);
        intent.putExtra(EXTRA_POSITION, position);
        activity.startActivityForResult(intent, REQUEST_DETAIL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent() != null) {
            mTeacher = getIntent().getParcelableExtra(EXTRA_TEACHER);
            mPosition = getIntent().getIntExtra(EXTRA_POSITION, -1);
            mOriginalFollowCount = mTeacher.followCount;

            // Both branches run the same steps in the same order: the layout first, so that
            // findViewById works, then initView, then bindUi, which creates mAdapter, and finally
            // loadComment, which needs mAdapter.
            if(mTeacher.isExpand) {
                setContentView(R.layout.activity_teacher_detail);
                initView();
                bindUi();
                loadComment(0);
            } else {
                // Fetch the full teacher details before building the UI
                MinappApiRequest.queryTeacher(mTeacher._id,
                        new MinappApiRequest.LoadCallback<Teacher>() {
                            @Override
                            public void onResponse(Teacher response) {
                                mTeacher = response;
                                // The follow-count baseline is taken from the fetched record, not
                                // from the teacher that was passed in.
                                mOriginalFollowCount = mTeacher.followCount;
                                setContentView(R.layout.activity_teacher_detail);
                                initView();
                                bindUi();
                                loadComment(0);
                            }

                            @Override
                            public void onError(Throwable t) {
                                // On failure no layout is inflated and no comments load.
                                ToastUtils.RequestMinApiError(TeacherDetailActivity.this, t);
                            }
                        });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Close this screen once an ask or book flow has completed
        if((requestCode == GlobalParams.REQUEST_ASK || requestCode == GlobalParams.REQUEST_BOOK) && resultCode == RESULT_OK ){
            // Passes the completed ask or book result on to the caller; the result carries no
            // intent data, so there is no position extra.
            setResult(RESULT_OK);
            finish();
        }
    }

    private void initView() {
        TextView backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            onBackPressed();
        });

        TextView nickName = findViewById(R.id.teacher_header_name_tv);
        nickName.setText(mTeacher.name);

        CircleImageView avatar = findViewById(R.id.teacher_header_avatar_iv);
        Glide.with(this)
                .load(mTeacher.avatar)
                .placeholder(R.color.white_green_light)
                .into(avatar);

        ImageView teacherHeader = findViewById(R.id.teacher_header_iv);
        Glide.with(this)
                .load(mTeacher.avatar)
                .placeholder(R.color.white_green_light)
                .into(teacherHeader);


        TextView teacherYears = findViewById(R.id.teacher_header_years_tv);
        teacherYears.setText(getString(R.string.teacher_years, mTeacher.years));

        TextView askPrice = findViewById(R.id.teacher_header_ask_price_tv);
        // The cheapest ask price is shown, for example 12.5 for [30, 12.5, 20]; a null or empty
        // list shows 0.0.
        Float minAskPrice = 0f;
        if(mTeacher.askToolPrices != null && mTeacher.askToolPrices.size() > 0) {
            minAskPrice = mTeacher.askToolPrices.get(0);
            for(Float p : mTeacher.askToolPrices) {
                if(p < minAskPrice) minAskPrice = p;
            }
        }
        askPrice.setText(String.valueOf(minAskPrice));

        TextView bookPrice = findViewById(R.id.teacher_header_book_price_tv);
        bookPrice.setText(String.valueOf(mTeacher.price));

        List<String> tags = mTeacher.tags;

        TextView teacherTag1 = findViewById(R.id.teacher_tag1_tv);
        TextView teacherTag2 = findViewById(R.id.teacher_tag2_tv);
        TextView teacherTag3 = findViewById(R.id.teacher_tag3_tv);

        // Tags fill the three slots in order and unused slots turn INVISIBLE; with 2 tags, slots 1
        // and 2 show and slot 3 is hidden. A null list leaves all three as the layout set them.
        if(tags != null) {
            if(tags.size() >= 1) {
                teacherTag1.setText(tags.get(0));
                teacherTag1.setVisibility(View.VISIBLE);
            } else {
                teacherTag1.setVisibility(View.INVISIBLE);
                teacherTag2.setVisibility(View.INVISIBLE);
                teacherTag3.setVisibility(View.INVISIBLE);
            }

            if(tags.size() >= 2) {
                teacherTag2.setText(tags.get(1));
                teacherTag2.setVisibility(View.VISIBLE);
            } else {
                teacherTag2.setVisibility(View.INVISIBLE);
                teacherTag3.setVisibility(View.INVISIBLE);
            }

            if(tags.size() >= 3) {
                teacherTag3.setText(tags.get(2));
                teacherTag3.setVisibility(View.VISIBLE);
            } else {
                teacherTag3.setVisibility(View.INVISIBLE);
            }
        }

        TextView teacherIntro = findViewById(R.id.teacher_intro_tv);
        teacherIntro.setText(mTeacher.intro);

        TextView askTeacherBtn = findViewById(R.id.ask_teacher_btn);
        // With no ask tools the button is hidden and gets no click listener.
        if (mTeacher.askTools.size() == 0)  askTeacherBtn.setVisibility(View.INVISIBLE);
        else askTeacherBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            TeacherAskActivity.startTeacherAskForResult(this, mTeacher);
        });

        TextView bookTeacherBtn = findViewById(R.id.book_teacher_btn);
        bookTeacherBtn.setOnClickListener(v -> {
            Tracker.onClick(v);
            // Booking goes through a confirmation dialog: cancel only closes it, while OK starts
            // the booking screen for a result and then closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_book_warning, null);
            builder.setView(dialogView);
            final AlertDialog dialog = builder.create();
            // The transparent window background lets the dialog layout's own background show.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            TextView cancleBtn = dialogView.findViewById(R.id.teacher_book_warning_cancel_btn);
            cancleBtn.setOnClickListener(b -> {
                Tracker.onClick(b);
                dialog.dismiss();
            });
            TextView okBtn = dialogView.findViewById(R.id.teacher_book_warning_ok_btn);
            okBtn.setOnClickListener(b -> {
                Tracker.onClick(b);
                TeacherBookActivity.startTeacherBookForResult(this, mTeacher);
                dialog.dismiss();
            });

            dialog.show();
        });
    }

    private void bindUi() {
        mAdapter = new TeacherCommentRecyclerViewAdapter();
        RecyclerView rv = findViewById(R.id.teacher_comments_list);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(mAdapter);

        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if(mIsLoading || mIsNoMoreComment) return;
                LinearLayoutManager layoutManager =
                        (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    // The count includes the footer; with 20 comments there are 21 items, so the
                    // next page is requested once the last visible index reaches 11.
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // Load the next page when within 10 items of the end
                    if (lastVisibleItem >= totalItemCount - 10) {
                        // Deferred out of the scroll callback. loadComment notifies the adapter,
                        // and RecyclerView rejects adapter notifications made while it is
                        // scrolling or laying out. mIsLoading is set now, so the scroll events
                        // before the posted load runs don't post another one.
                        mIsLoading = true;
                        new Handler().post(() -> {
                            loadComment(mCurrentPage + 1);
                        });
                    }
                }
            }
        });

        mRefreshLayout = findViewById(R.id.teacher_comments_list_refresh);
        mRefreshLayout.setColorSchemeResources(R.color.lake_green_light);
        mRefreshLayout.setOnRefreshListener(() -> {
            // A refresh is ignored while a request is pending; the spinner stops when that
            // request's postLoading runs.
            if(mIsLoading) return;
            loadComment(0);
        });

        this.mFansCount = findViewById(R.id.teacher_header_follow_tv);
        // The label starts from the teacher record; the follow handlers then change its text
        // directly.
        mFansCount.setText(getString(R.string.teacher_fans, mTeacher.followCount));

        mFollowBtn = findViewById(R.id.teacher_follow_btn);
        if(mTeacher.followStatus == 1) {
            mFollowBtn.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_love_32_x_32_fill_normal);
        } else {
            mFollowBtn.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_love_32_x_32_normal);
        }
        mFollowBtn.setOnClickListener(v -> {
            Tracker.onClick(v);

            // Status 0 sends a follow request and any other value sends an unfollow request; only
            // the follow request also passes _id.
            if(mTeacher.followStatus == 0) {
                MinappApiRequest.postTeacherFollow(mTeacher.id,
                        mTeacher._id,
                        mTeacher.followCountId,
                        new MinappApiRequest.LoadCallback<Integer>() {
                            @Override
                            public void onResponse(Integer response) {
                                ToastUtils.PostToast(TeacherDetailActivity.this, ToastUtils.REQUEST_SUCCESS);
                                // The new count comes from the label's current text, not from
                                // mTeacher.followCount. For example, with an original count of 7,
                                // following gives 8, and since 8 differs from 7 the result reports
                                // 1.
                                int cnt = Integer.parseInt(String.valueOf(mFansCount.getText())) + 1;

                                mFansCount.setText(String.valueOf(cnt));
                                mTeacher.followStatus = 1;
                                mFollowBtn.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_love_32_x_32_fill_normal);

                                Intent returnIntent = new Intent();
                                returnIntent.putExtra(EXTRA_POSITION, mPosition);
                                if(mOriginalFollowCount != cnt) returnIntent.putExtra(EXTRA_FOLLOW_STATUS, 1);
                                else returnIntent.putExtra(EXTRA_FOLLOW_STATUS, -1);
                                // setResult does not close the screen; each toggle overwrites the
                                // earlier result, and the last one is delivered when the user
                                // leaves.
                                setResult(Activity.RESULT_OK, returnIntent);
                            }

                            @Override
                            public void onError(Throwable t) {
                                ToastUtils.RequestMinApiError(TeacherDetailActivity.this, t);
                            }
                        });
            } else {
                MinappApiRequest.postTeacherUnFollow(mTeacher.id,
                        mTeacher.followCountId,
                        new MinappApiRequest.LoadCallback<Integer>() {
                    @Override
                    public void onResponse(Integer response) {
                        ToastUtils.PostToast(TeacherDetailActivity.this, ToastUtils.REQUEST_SUCCESS);
                        int cnt = Integer.parseInt(String.valueOf(mFansCount.getText())) - 1;

                        mFansCount.setText(String.valueOf(cnt));
                        mTeacher.followStatus = 0;
                        mFollowBtn.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_love_32_x_32_normal);

                        Intent returnIntent = new Intent();
                        returnIntent.putExtra(EXTRA_POSITION, mPosition);
                        // Unfollowing after a follow brings the count back to its original value,
                        // for example 7, so -1 tells the caller there was no net change.
                        if(mOriginalFollowCount != cnt) returnIntent.putExtra(EXTRA_FOLLOW_STATUS, 0);
                        else returnIntent.putExtra(EXTRA_FOLLOW_STATUS, -1);
                        setResult(Activity.RESULT_OK, returnIntent);
                    }

                    @Override
                    public void onError(Throwable t) {
                        ToastUtils.RequestMinApiError(TeacherDetailActivity.this, t);
                    }
                });
            }
        });

    }

    /**
     * The paging state is set before the request goes out: page 0 hides the footer text, later
     * pages show the loading text, and LoadResponse reads mCurrentPage when the reply arrives.
     */
    private void loadComment(int page) {
        mIsLoading = true;
        mCurrentPage = page;
        if(page == 0) mAdapter.notifyInit();
        else mAdapter.notifyLoading();

        MinappApiRequest.listTeacherComment(page,
                mTeacher.id,
                new LoadResponse());
    }

    /**
     * Called after both success and failure, so the spinner stops and the next scroll or refresh
     * can start a request.
     */
    private void postLoading() {
        mRefreshLayout.setRefreshing(false);
        mIsLoading = false;
    }

    /**
     * Handles the reply for whichever page loadComment last requested.
     */
    private class LoadResponse implements MinappApiRequest.LoadCallback<List<TeacherComment>> {
        @Override
        public void onResponse(List<TeacherComment> response) {
            // A first-page reply replaces the old list and turns scroll paging back on.
            if(mCurrentPage == 0) {
                mAdapter.clearData();
                mIsNoMoreComment = false;
            }

            // An empty page marks the end of the list; a non-empty page is appended and the footer
            // keeps the status that loadComment set.
            if(response.size() == 0) {
                mIsNoMoreComment = true;
                mAdapter.notifyNoMoreData();
            } else {
                mAdapter.addData(response);
            }

            postLoading();
        }

        @Override
        public void onError(Throwable t) {
            ToastUtils.RequestMinApiError(TeacherDetailActivity.this, t);
            // The failed page is asked for again by the next scroll.
            if(mCurrentPage > 0) mCurrentPage--;
            postLoading();
        }
    }
}
