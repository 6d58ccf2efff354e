/*
 * Backs the comment list with one header row, one row per comment and one footer row. Position 0
 * is the header showing the comment count, positions 1 to n map to mValues at position minus one,
 * and position n plus one is the footer, whose text follows mDataStatus. The activity appends
 * pages with addData, empties the list with clearData before a fresh page 0, updates the header
 * through updateCommentCount and switches the footer with the three notify methods.
 */
package com.torrodex.treehole.ui.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.model.TopicComment;
import com.torrodex.treehole.utils.DateUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class CommentTopicRecyclerViewAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types that getItemViewType returns by position and that onCreateViewHolder uses to
     * choose a layout.
     */
    private static final int VIEW_TYPE_COMMENT  = 1;
    private static final int VIEW_TYPE_FOOTER = 2;
    private static final int VIEW_TYPE_HEADER = 3;

    /**
     * Footer states: INIT hides its text, LOADING shows the loading text and NO_MORE shows the end
     * text.
     */
    private static final int DATA_STATUS_INIT = 0;
    private static final int DATA_STATUS_LOADING = 1;
    private static final int DATA_STATUS_NO_MORE = 2;

    private final List<TopicComment> mValues = new ArrayList<>();
    private int mDataStatus = DATA_STATUS_INIT;
    /**
     * Count shown in the header, set by the constructor and updateCommentCount, independent of how
     * many comments are loaded.
     */
    private int mCommentCount = 0;

    public CommentTopicRecyclerViewAdapter(int count) {
        mCommentCount = count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.footer2_item, parent, false);
            return new FooterViewHolder(view);
        } else if(viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.comment_header_item, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.comment_item, parent, false);
            return new CommentViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CommentViewHolder) {
            // Offset by one because position 0 is the header.
            TopicComment topicComment = mValues.get(position - 1);
            CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
            commentViewHolder.mUserNameTv.setText(topicComment.userName);
            commentViewHolder.mCommentTv.setText(topicComment.comment);
            Glide.with(commentViewHolder.mView)
                    .load(topicComment.userAvatar)
                    .placeholder(R.color.white_green_light)
                    .into(commentViewHolder.mAvatarView);
            commentViewHolder.mTimeTv.setText(DateUtils.updatedAt2String(
                    commentViewHolder.mView.getContext(), topicComment.updatedAt));
        } else if(holder instanceof HeaderViewHolder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // The count is formatted into the comment_list_title string resource.
            String commentTitle = headerViewHolder.mView.getContext().getString(R.string.comment_list_title, mCommentCount);
            headerViewHolder.mTitleView.setText(commentTitle);
        } else if (holder instanceof FooterViewHolder) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            if(mDataStatus == DATA_STATUS_INIT) {
                footerViewHolder.mDescView.setVisibility(View.INVISIBLE);
            } else if(mDataStatus == DATA_STATUS_LOADING) {
                footerViewHolder.mDescView.setVisibility(View.VISIBLE);
                footerViewHolder.mDescView.setText(R.string.footer_loading_desc);
            } else if(mDataStatus == DATA_STATUS_NO_MORE) {
                footerViewHolder.mDescView.setVisibility(View.VISIBLE);
                footerViewHolder.mDescView.setText(R.string.footer_end_desc);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Two rows more than the comments, so the header and footer show even with no comments: an
        // empty list gives 2 rows.
        return mValues.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer check comes first; with no comments the footer is at position 1 and the
        // header at 0, so the two never collide.
        if (position == mValues.size() + 1) {
            return VIEW_TYPE_FOOTER;
        } else if(position == 0) {
            return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_COMMENT;
        }
    }

    public void addData(List<TopicComment> list) {
        mValues.addAll(list);
        // Whole-list refresh, which also rebinds the footer with the current status.
        notifyDataSetChanged();
    }

    public void clearData() {
        mValues.clear();
        notifyDataSetChanged();
    }

    public void updateCommentCount(int count) {
        mCommentCount = count;
        // Rebinds only the header row at position 0.
        notifyItemChanged(0);
    }

    public void notifyInit() {
        mDataStatus = DATA_STATUS_INIT;
        // The footer sits at the comment count plus one, so only that row rebinds; with 10
        // comments it is row 11. The next two methods use the same position.
        notifyItemChanged(mValues.size() + 1);
    }

    public void notifyLoading() {
        mDataStatus = DATA_STATUS_LOADING;
        notifyItemChanged(mValues.size() + 1);
    }

    public void notifyNoMoreData() {
        mDataStatus = DATA_STATUS_NO_MORE;
        notifyItemChanged(mValues.size() + 1);
    }

    /**
     * Holds the views of one comment row, looked up once when the row is created and reused on
     * every bind.
     */
    private static class CommentViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mUserNameTv;
        public final TextView mCommentTv;
        public final TextView mTimeTv;
        public final CircleImageView mAvatarView;

        public CommentViewHolder(View view) {
            super(view);
            mView = view;
            mAvatarView = mView.findViewById(R.id.topic_user_avatar_iv);
            mUserNameTv = mView.findViewById(R.id.topic_user_name_tv);
            mCommentTv = mView.findViewById(R.id.comment_topic_content_tv);
            mTimeTv = mView.findViewById(R.id.topic_time_tv);
        }
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mDescView;

        public FooterViewHolder(View view) {
            super(view);
            mView = view;
            mDescView = mView.findViewById(R.id.footer_desc);
        }
    }

    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mTitleView;

        public HeaderViewHolder(View view) {
            super(view);
            mView = view;
            mTitleView = mView.findViewById(R.id.comment_list_title);
        }
    }
}
