/*
 * Shows a list of teacher comments followed by one footer row whose text reflects a paging state.
 * Callers append pages with addData, empty the list with clearData, and set the footer state with
 * notifyInit, notifyLoading or notifyNoMoreData, which redraw only the footer row. The footer
 * always sits at index mValues.size(), and getItemCount, getItemViewType and the notify methods
 * all depend on that. Comment rows bind the user name, the comment text and an avatar loaded
 * through Glide.
 */
package com.torrodex.treehole.ui.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.model.TeacherComment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class TeacherCommentRecyclerViewAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Returned by getItemViewType and checked in onCreateViewHolder to choose which layout to
     * inflate.
     */
    private static final int VIEW_TYPE_COMMENT = 1;
    private static final int VIEW_TYPE_FOOTER = 2;

    /**
     * Footer states: INIT hides the footer text, LOADING shows the loading text and NO_MORE shows
     * the end-of-list text.
     */
    private static final int DATA_STATUS_INIT = 0;
    private static final int DATA_STATUS_LOADING = 1;
    private static final int DATA_STATUS_NO_MORE = 2;

    private final List<TeacherComment> mValues = new ArrayList<>();
    private int mDataStatus = DATA_STATUS_INIT;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than the footer gets a comment row.
        if (viewType == VIEW_TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_item, parent, false);
            return new FooterViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.teacher_comment_item, parent, false);
            return new CommentViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CommentViewHolder) {
            // The position here is always below mValues.size(), because getItemViewType returns
            // the footer type only at that index.
            TeacherComment comment = mValues.get(position);
            CommentViewHolder commentHolder = (CommentViewHolder) holder;
            commentHolder.mUserNameTv.setText(comment.userName);
            commentHolder.mCommentTv.setText(comment.comment);

            // The placeholder colour shows until the avatar loads, and a recycled holder starts a
            // fresh load into the same image view.
            Glide.with(commentHolder.mView)
                    .load(comment.userAvatar)
                    .placeholder(R.color.white_green_light)
                    .into(commentHolder.mAvatarView);
        } else if (holder instanceof FooterViewHolder) {

            FooterViewHolder footerHolder = (FooterViewHolder) holder;
            // INVISIBLE rather than GONE, so the footer row keeps its height while its text is
            // hidden.
            if (mDataStatus == DATA_STATUS_INIT) {
                footerHolder.mDescView.setVisibility(View.INVISIBLE);
            } else if (mDataStatus == DATA_STATUS_LOADING) {
                footerHolder.mDescView.setVisibility(View.VISIBLE);
                footerHolder.mDescView.setText(R.string.footer_loading_desc);
            } else if (mDataStatus == DATA_STATUS_NO_MORE) {
                footerHolder.mDescView.setVisibility(View.VISIBLE);
                footerHolder.mDescView.setText(R.string.footer_end_desc);
            }


        }

    }


    // One extra item for the footer
    @Override
    public int getItemCount() {
        // With 3 comments the count is 4: positions 0 to 2 are comments and 3 is the footer, so an
        // empty list still shows a footer.
        return mValues.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The first index past the data is the footer, for example position 3 when there are 3
        // comments.
        if (position == mValues.size()) return VIEW_TYPE_FOOTER;
        return VIEW_TYPE_COMMENT;
    }

    private static class CommentViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final CircleImageView mAvatarView;
        public final TextView mUserNameTv;
        public final TextView mCommentTv;

        public CommentViewHolder(View view) {
            super(view);
            mView = view;
            mAvatarView = mView.findViewById(R.id.teacher_comment_user_avatar);
            mUserNameTv = mView.findViewById(R.id.teacher_comment_user_tv);
            mCommentTv = mView.findViewById(R.id.teacher_comment_content_tv);
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mDescView;

        public FooterViewHolder(View view) {
            super(view);
            mView = view;
            mDescView = view.findViewById(R.id.footer_desc);
        }
    }

    public void addData(List<TeacherComment> comments) {
        mValues.addAll(comments);
        // Redraws every row, the footer included, because the footer's index moves as the list
        // grows.
        notifyDataSetChanged();
    }

    public void clearData() {
        mValues.clear();
        notifyDataSetChanged();
    }

    public void notifyInit() {
        mDataStatus = DATA_STATUS_INIT;
        // Only the footer row is rebound, at its current index, for example 20 when 20 comments
        // are loaded.
        notifyItemChanged(mValues.size());
    }

    public void notifyLoading() {
        mDataStatus = DATA_STATUS_LOADING;
        notifyItemChanged(mValues.size());
    }

    public void notifyNoMoreData() {
        mDataStatus = DATA_STATUS_NO_MORE;
        notifyItemChanged(mValues.size());
    }
}
