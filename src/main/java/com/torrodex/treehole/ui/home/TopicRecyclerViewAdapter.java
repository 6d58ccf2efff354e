/*
 * Feeds a RecyclerView with a list of topics followed by one footer row. The adapter keeps its own
 * topic list, which addData appends to and clearData empties. It always reports one item more than
 * it holds, so the last position is the footer, whose text follows the state set by notifyInit,
 * notifyLoading or notifyNoMoreData. Taps on a topic row, its like button or its comment button go
 * to the OnClickTopic callback with the topic and its position. The owner can pass that position
 * back to updateLikeCount or updateCommentCount, which edit the stored topic in place and redraw
 * that one row.
 */
package com.torrodex.treehole.ui.home;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.model.Topic;
import com.torrodex.treehole.utils.DateUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class TopicRecyclerViewAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType; onCreateViewHolder uses them to pick the layout to
     * inflate.
     */
    private static final int VIEW_TYPE_TOPIC = 1;
    private static final int VIEW_TYPE_FOOTER = 2;


    /**
     * Footer states, held only in mDataStatus; the footer bind hides its text for INIT, shows the
     * loading text for LOADING and shows the end text for NO_MORE.
     */
    private static final int DATA_STATUS_INIT = 0;
    private static final int DATA_STATUS_LOADING = 1;
    private static final int DATA_STATUS_NO_MORE = 2;

    /**
     * Starts at INIT, so a fresh list shows a blank footer until notifyLoading or notifyNoMoreData
     * is called.
     */
    private int mDataStatus = DATA_STATUS_INIT;

    /**
     * Callers change this list only through addData and clearData, while the update methods mutate
     * the Topic objects stored in it.
     */
    private final List<Topic> mValues = new ArrayList<>();
    private final OnClickTopic mCallback;

    public TopicRecyclerViewAdapter(OnClickTopic callback) {
        mCallback = callback;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than the footer gets a topic row.
        if(viewType == VIEW_TYPE_FOOTER){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_item, parent, false);
            return new FooterViewHolder(view);
        } else{
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_topic_item, parent, false);
            return new TopicViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        if( holder instanceof  TopicViewHolder) {
            // Position is below mValues.size() here, because the only position equal to the size
            // is the footer.
            final Topic topic = mValues.get(position);
            TopicViewHolder topicViewHolder = (TopicViewHolder) holder;
            // The listeners capture this topic and the position of this bind. They are set again
            // on every bind, so a recycled holder never keeps the listener of an earlier topic.
            topicViewHolder.mView.setOnClickListener(v -> {
                Tracker.onClick(v);
                mCallback.viewDetail(topic, position);
            });
            topicViewHolder.mContentView.setText(topic.content);
            topicViewHolder.mAuthorNameView.setText(topic.nickname);
            Glide.with(topicViewHolder.mView)
                    .load(topic.avatarUrl)
                    .placeholder(R.color.white_green_light)
                    .into(topicViewHolder.mAuthorAvatar);


            // 点赞逻辑
            topicViewHolder.mLikeBtn.setOnClickListener(v -> {
                Tracker.onClick(v);
                mCallback.like(topic, position);
            });
            topicViewHolder.mLikeCount.setText(String.valueOf(topic.likeCount));
            // A likeStatus of 1 shows the selected thumb, and any other value shows the normal
            // one; commentStatus works the same way below.
            if (topic.likeStatus == 1) {
                topicViewHolder.mLikeIv.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_thumb_32_x_32_selected);
            } else {
                topicViewHolder.mLikeIv.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_thumb_32_x_32_normal);
            }

            // 评论逻辑
            topicViewHolder.mCommentBtn.setOnClickListener(v -> {
                Tracker.onClick(v);
                mCallback.comment(topic, position);
            });
            topicViewHolder.mCommentCount.setText(String.valueOf(topic.commentCount));
            if (topic.commentStatus == 1) {
                topicViewHolder.mCommentIv.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_comment_32_x_32_selected);
            } else {
                topicViewHolder.mCommentIv.setImageResource(R.drawable.ic_chatleaf_icon_function_chatleaf_icon_comment_32_x_32_normal);
            }

            topicViewHolder.mTimeTv.setText(DateUtils.updatedAt2String(topicViewHolder.mView.getContext(),  topic.updatedAt));
            // 标签逻辑
            List<String> tags = topic.tags;
            // Tags fill the three views in reverse order: the first tag goes to mTag3View, the
            // second to mTag2View and the third to mTag1View, and any tags after the third are not
            // shown. Every branch sets each view's visibility, so a recycled row never keeps the
            // tags of an earlier topic, and INVISIBLE keeps their space in the layout. Example:
            // ["a","b"] shows a in tag3 and b in tag2, and hides tag1.
            if (tags != null) {
                if (tags.size() >= 1) {
                    topicViewHolder.mTag3View.setText(tags.get(0));
                    topicViewHolder.mTag3View.setVisibility(View.VISIBLE);
                } else {
                    topicViewHolder.mTag3View.setVisibility(View.INVISIBLE);
                    topicViewHolder.mTag2View.setVisibility(View.INVISIBLE);
                    topicViewHolder.mTag1View.setVisibility(View.INVISIBLE);
                }
                if (tags.size() >= 2) {
                    topicViewHolder.mTag2View.setText(tags.get(1));
                    topicViewHolder.mTag2View.setVisibility(View.VISIBLE);
                } else {
                    topicViewHolder.mTag2View.setVisibility(View.INVISIBLE);
                    topicViewHolder.mTag1View.setVisibility(View.INVISIBLE);
                }

                if (tags.size() >= 3) {
                    topicViewHolder.mTag1View.setText(tags.get(2));
                    topicViewHolder.mTag1View.setVisibility(View.VISIBLE);
                } else {
                    topicViewHolder.mTag1View.setVisibility(View.INVISIBLE);
                }

            } else {
                topicViewHolder.mTag3View.setVisibility(View.INVISIBLE);
                topicViewHolder.mTag2View.setVisibility(View.INVISIBLE);
                topicViewHolder.mTag1View.setVisibility(View.INVISIBLE);
            }
        } else if(holder instanceof  FooterViewHolder){
            FooterViewHolder viewHolder = (FooterViewHolder) holder;
            // INIT hides only the text; the footer row itself stays in the list.
            if (mDataStatus == DATA_STATUS_INIT) {
                viewHolder.mDescView.setVisibility(View.INVISIBLE);
            } else if (mDataStatus == DATA_STATUS_LOADING) {
                viewHolder.mDescView.setVisibility(View.VISIBLE);
                viewHolder.mDescView.setText(R.string.footer_loading_desc);
            } else if (mDataStatus == DATA_STATUS_NO_MORE) {
                viewHolder.mDescView.setVisibility(View.VISIBLE);
                viewHolder.mDescView.setText(R.string.footer_end_desc);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra item is the footer. With 3 topics the count is 4 and position 3 is the footer,
        // and an empty list still shows the footer at position 0.
        return mValues.size() + 1;
    }
    /** 指定view类型 */
    @Override
    public int getItemViewType(int position) {
        // A position equal to the topic count is the single extra slot that getItemCount adds.
        if (position == mValues.size()) {
            return VIEW_TYPE_FOOTER;
        } else {
            return VIEW_TYPE_TOPIC;
        }
    }

    public void addData(List<Topic> topicList) {
        // New topics go to the end; the full rebind also refreshes the footer, which moves down.
        mValues.addAll(topicList);
        notifyDataSetChanged();
    }

    public void clearData(){
        mValues.clear();
        notifyDataSetChanged();
    }

    /**
     * The sign of the delta decides the status. From 10 likes, +1 gives 11 and liked, and -1 gives
     * 9 and not liked; a delta of zero also counts as not liked. The position must index a topic,
     * not the footer.
     */
    public void updateLikeCount(int position, int likeCntDelta) {
        Topic topic = mValues.get(position);
        topic.likeCount += likeCntDelta;
        topic.likeStatus = likeCntDelta > 0 ? 1 : 0;
        notifyItemChanged(position);
    }

    /**
     * Every call marks the topic as commented, whatever the sign of the delta.
     */
    public void updateCommentCount(int position, int commentCntDelta) {
        Topic topic = mValues.get(position);
        topic.commentCount += commentCntDelta;
        topic.commentStatus = 1;
        notifyItemChanged(position);
    }

    /**
     * The footer sits at mValues.size(), so only that row is rebound for each of the three state
     * changes.
     */
    public void notifyInit() {
        mDataStatus = DATA_STATUS_INIT;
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

    /**
     * Each method receives the topic and the position captured when the row was bound.
     */
    public interface OnClickTopic {
        void viewDetail(Topic topic, int position);

        void like(Topic topic, int position);

        void comment(Topic topic, int position);
    }

    /**
     * viewholder
     */
    public static class TopicViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;
        public final CircleImageView mAuthorAvatar;
        public final TextView mAuthorNameView;
        public final TextView mTimeTv;
        public final TextView mCommentBtn;
        public final TextView mCommentCount;
        public final ImageView mCommentIv;
        public final TextView mLikeBtn;
        public final TextView mLikeCount;
        public final ImageView mLikeIv;

        public final TextView mTag1View;
        public final TextView mTag2View;
        public final TextView mTag3View;

        /**
         * Looks up every child view once, so each bind reuses the fields; an id missing from the
         * inflated layout leaves its field null.
         */
        public TopicViewHolder(View view) {
            super(view);
            mView = view;
            mContentView = view.findViewById(R.id.topic_content_tv);
            mAuthorAvatar = view.findViewById(R.id.topic_author_iv);
            mAuthorNameView = view.findViewById(R.id.topic_author_tv);
            mTag1View = view.findViewById(R.id.topic_tag1_tv);
            mTag2View = view.findViewById(R.id.topic_tag2_tv);
            mTag3View = view.findViewById(R.id.topic_tag3_tv);
            mCommentBtn = view.findViewById(R.id.topic_comment_btn);
            mCommentIv = view.findViewById(R.id.topic_comments_iv);
            mCommentCount = view.findViewById(R.id.topic_comments_tv);
            mLikeBtn = view.findViewById(R.id.topic_like_btn);
            mLikeCount = view.findViewById(R.id.topic_likes_tv);
            mLikeIv = view.findViewById(R.id.topic_likes_iv);
            mTimeTv = view.findViewById(R.id.topic_time_tv);
        }
    }

    /**
     * 加载的footer
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mDescView;

        /**
         * Keeps the footer's text view for the state-dependent text set in onBindViewHolder.
         */
        public FooterViewHolder(View view) {
            super(view);
            mView = view;
            mDescView = view.findViewById(R.id.footer_desc);
        }
    }

}
