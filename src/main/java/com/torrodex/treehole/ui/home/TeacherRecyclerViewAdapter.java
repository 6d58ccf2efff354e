/*
 * Binds a list of teachers plus one trailing footer row into a RecyclerView. mValues holds the
 * teachers, and the footer always sits at position mValues.size(), with its text chosen by
 * mDataStatus. The owning screen feeds pages in with addData and clearData, switches the footer
 * through the three notify methods, and adjusts follow counts by position. Taps on a row are
 * passed back through OnClickTeacher with the bound teacher and position. Teacher objects are
 * changed in place, so a row's click handlers see the same state that was last bound.
 */
package com.torrodex.treehole.ui.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bytedance.applog.tracker.Tracker;
import com.torrodex.treehole.R;
import com.torrodex.treehole.request.minapp.model.Teacher;

import de.hdodenhof.circleimageview.CircleImageView;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class TeacherRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The footer type is used only for the position just past the last teacher; every other
     * position is a teacher row.
     */
    private static final int VIEW_TYPE_TEACHER = 1;
    private static final int VIEW_TYPE_FOOTER = 2;

    /**
     * Footer states: INIT shows no text, while LOADING and NO_MORE show their own text. They
     * change only through the notify methods.
     */
    private static final int DATA_STATUS_INIT = 0;
    private static final int DATA_STATUS_LOADING = 1;
    private static final int DATA_STATUS_NO_MORE = 2;

    /**
     * Teachers in display order. Any position below its size is a teacher row, and the position
     * equal to its size is the footer.
     */
    private final List<Teacher> mValues = new ArrayList<>();
    private final OnClickTeacher mActionCallback;

    /**
     * Starts at INIT so the footer is blank before any load.
     */
    private int mDataStatus = DATA_STATUS_INIT;

    public TeacherRecyclerViewAdapter(OnClickTeacher callback) {
        mActionCallback = callback;
    }

    @NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        // Any view type other than the footer gets a teacher row.
        if (viewType == VIEW_TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_item, parent, false);
            return new FooterViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_teacher_item, parent, false);
        return new TeacherViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder rawHolder, int position) {
        if (rawHolder instanceof TeacherViewHolder) {
            TeacherViewHolder holder = (TeacherViewHolder) rawHolder;

            Context context = holder.mView.getContext();
            // position is below mValues.size() here, since only that range maps to the teacher
            // view type.
            Teacher teacher = mValues.get(position);

            holder.mNameView.setText(teacher.name);
            Glide.with(context)
                    .load(teacher.avatar)
                    .placeholder(R.color.white_green_light)
                    .into(holder.mAvatarView);
            // The price is shown as its raw number through String.valueOf, without formatting.
            holder.mPriceView.setText(String.valueOf(teacher.price));
            holder.mRatingView.setRating(teacher.rating);
            holder.mIntroView.setText(teacher.intro);
            // The fan text is formatted from followCount at bind time, so a count change appears
            // only after the row is rebound.
            holder.mFansView.setText(
                    context.getString(R.string.teacher_fans, teacher.followCount)
            );

            // The tag views are filled as a cascade: each short-list branch also hides the later
            // views, and the later checks set each view's final state. For example, with two tags,
            // views 1 and 2 show them and the third check hides view 3. Tags beyond the third are
            // never shown, and INVISIBLE keeps the hidden views' space in the layout.
            List<String> tags = teacher.tags;
            if (tags != null) {
                if (tags.size() >= 1) {
                    holder.mTag1View.setText(tags.get(0));
                    holder.mTag1View.setVisibility(View.VISIBLE);
                } else {
                    holder.mTag1View.setVisibility(View.INVISIBLE);
                    holder.mTag2View.setVisibility(View.INVISIBLE);
                    holder.mTag3View.setVisibility(View.INVISIBLE);
                }

                if (tags.size() >= 2) {
                    holder.mTag2View.setText(tags.get(1));
                    holder.mTag2View.setVisibility(View.VISIBLE);
                } else {
                    holder.mTag2View.setVisibility(View.INVISIBLE);
                    holder.mTag3View.setVisibility(View.INVISIBLE);
                }

                if (tags.size() >= 3) {
                    holder.mTag3View.setText(tags.get(2));
                    holder.mTag3View.setVisibility(View.VISIBLE);
                } else {
                    holder.mTag3View.setVisibility(View.INVISIBLE);
                }
            } else {
                // A null tag list hides all three views, the same as an empty list.
                holder.mTag1View.setVisibility(View.INVISIBLE);
                holder.mTag2View.setVisibility(View.INVISIBLE);
                holder.mTag3View.setVisibility(View.INVISIBLE);
            }

            // The listeners capture the teacher and position as bound now. The fragment uses that
            // position to find the row again when a follow or detail result comes back.
            holder.mView.setOnClickListener(v -> {
                Tracker.onClick(v);
                mActionCallback.viewDetail(teacher, position);
            });
            holder.mOrderButton.setOnClickListener(v -> {
                Tracker.onClick(v);
                mActionCallback.bookTeacher(teacher);
            });
            holder.mFollowButton.setOnClickListener(v -> {
                Tracker.onClick(v);
                mActionCallback.followTeacher(teacher, position);
            });

            // Only followStatus 1 shows the filled heart; 0 or any other value shows the outline.
            if (teacher.followStatus == 1) {
                holder.mFollowIv.setImageResource(
                        R.drawable.ic_chatleaf_icon_function_chatleaf_icon_love_32_x_32_fill_normal
                );
            } else {
                holder.mFollowIv.setImageResource(
                        R.drawable.ic_chatleaf_icon_function_chatleaf_icon_love_32_x_32_normal
                );
            }

            // When isExpand is false, the follow icon, follow button and fan count are INVISIBLE.
            // They keep their space, and the hidden button gets no taps.
            if(!teacher.isExpand) {
                holder.mFollowIv.setVisibility(View.INVISIBLE);
                holder.mFollowButton.setVisibility(View.INVISIBLE);
                holder.mFansView.setVisibility(View.INVISIBLE);
            } else {
                holder.mFollowIv.setVisibility(View.VISIBLE);
                holder.mFollowButton.setVisibility(View.VISIBLE);
                holder.mFansView.setVisibility(View.VISIBLE);
            }
        } else if (rawHolder instanceof FooterViewHolder) {
            FooterViewHolder holder = (FooterViewHolder) rawHolder;

            // With INIT the text view is hidden, but the footer row itself stays in the list.
            if (mDataStatus == DATA_STATUS_INIT) {
                holder.mDescView.setVisibility(View.INVISIBLE);
            } else if (mDataStatus == DATA_STATUS_LOADING) {
                holder.mDescView.setVisibility(View.VISIBLE);
                holder.mDescView.setText(R.string.footer_loading_desc);
            } else if (mDataStatus == DATA_STATUS_NO_MORE) {
                holder.mDescView.setVisibility(View.VISIBLE);
                holder.mDescView.setText(R.string.footer_end_desc);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One more than the teacher count for the footer, so an empty list still has one item.
        return mValues.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits right after the last teacher, so with no teachers it is at position 0.
        if (position == mValues.size()) {
            return VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_TEACHER;
    }

    /**
     * Appends a page after the existing teachers. The full-set change rebinds every row, including
     * the footer.
     */
    public void addData(List<Teacher> data) {
        mValues.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Drops every teacher, leaving the footer alone at position 0.
     */
    public void clearData() {
        mValues.clear();

        notifyDataSetChanged();
    }

    /**
     * Changes the stored teacher in place and rebinds only that row, so the fan text and heart
     * update without a reload. position must be a teacher index; mValues.get throws for the footer
     * position or beyond.
     */
    public void increaseTeacherFollowCount(int position) {
        Teacher teacher = mValues.get(position);

        teacher.followCount++;
        teacher.followStatus = 1;
        notifyItemChanged(position);
    }

    /**
     * Mirror of increaseTeacherFollowCount: one follower fewer and status 0.
     */
    public void decreaseTeacherFollowCount(int position) {
        Teacher teacher = mValues.get(position);

        teacher.followCount--;
        teacher.followStatus = 0;
        notifyItemChanged(position);
    }

    /**
     * Each of the three notify methods sets the footer state and rebinds the row at
     * mValues.size(), an index taken at call time, which is the footer's current position.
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
     * Receives a teacher row's taps. viewDetail and followTeacher also get the row's bound
     * position.
     */
    public interface OnClickTeacher {
        void viewDetail(Teacher teacher, int position);

        void bookTeacher(Teacher teacher);

        void followTeacher(Teacher teacher, int position);
    }

    /**
     * Holds one teacher row's views, looked up once when the holder is created so that binding
     * does no lookups.
     */
    public static class TeacherViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mNameView;
        public final CircleImageView mAvatarView;
        public final TextView mPriceView;
        public final TextView mTag1View;
        public final TextView mTag2View;
        public final TextView mTag3View;
        public final RatingBar mRatingView;
        public final TextView mIntroView;
        public final TextView mFansView;
        public final TextView mOrderButton;
        public final TextView mFollowButton;
        public final ImageView mFollowIv;

        public TeacherViewHolder(View view) {
            super(view);
            mView = view;

            mNameView = view.findViewById(R.id.teacher_name_tv);
            mAvatarView = view.findViewById(R.id.teacher_avatar_iv);
            mPriceView = view.findViewById(R.id.teacher_price_tv);
            mTag1View = view.findViewById(R.id.teacher_tag1_tv);
            mTag2View = view.findViewById(R.id.teacher_tag2_tv);
            mTag3View = view.findViewById(R.id.teacher_tag3_tv);
            mRatingView = view.findViewById(R.id.teacher_rating_rb);
            mIntroView = view.findViewById(R.id.teacher_intro_tv);
            mFansView = view.findViewById(R.id.teacher_fans_tv);
            mOrderButton = view.findViewById(R.id.order_button);
            mFollowButton = view.findViewById(R.id.teacher_follow_btn);
            mFollowIv = view.findViewById(R.id.teacher_follow_icon);
        }
    }

    /**
     * Footer row, holding only the status text.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mDescView;

        public FooterViewHolder(View view) {
            super(view);

            mView = view;
            mDescView = view.findViewById(R.id.footer_desc);
        }
    }
}
